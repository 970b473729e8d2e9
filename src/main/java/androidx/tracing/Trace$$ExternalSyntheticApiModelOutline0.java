/*
 * Static helpers that each build one platform object or forward one call, so callers reach these
 * classes through a plain static method.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.util.List;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    /**
     * The given name goes unchanged to the SurfaceSyncGroup constructor.
     */
    public static SurfaceSyncGroup m(String str) {
        return new SurfaceSyncGroup(str);
    }

    public static FileSystemException m_2(String str) {
        return new FileSystemException(str);
    }

    public static FileSystemLoopException m_3(String str) {
        return new FileSystemLoopException(str);
    }

    public static void m_4() {
    }

    /**
     * Forwards the raw List straight to setSystemGestureExclusionRects, so element types are
     * checked only there.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
