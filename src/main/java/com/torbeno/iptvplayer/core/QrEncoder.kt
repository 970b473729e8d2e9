/*
 * Renders text as a square QR code bitmap with ZXing, copying each cell of the encoded bit matrix
 * into one ARGB pixel: black where set and white where clear.
 */
package com.torbeno.iptvplayer.core

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

object QrEncoder {
    fun bitmap(text: String, size: Int = 512): Bitmap {
        // A margin of 1 keeps a one-module quiet zone, and UTF-8 lets non-ASCII text encode.
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) {
            for (x in 0 until size) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        return bitmap
    }
}
