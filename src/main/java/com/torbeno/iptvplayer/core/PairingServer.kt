/*
 * Runs a short-lived HTTP server on the LAN so a phone can push a playlist source to this device.
 * start() picks a six-digit code, binds the first free port of ten and builds the pairing URL. It
 * then launches an accept loop in its own IO scope, where each connection is parsed by hand in a
 * child coroutine, answered once and closed. A GET of /pair with the right code serves a form page
 * whose script POSTs back to /api/pair/submit, and that request's code and URLs are checked before
 * onPush runs. start() calls stop() first, so restarting replaces the code and invalidates earlier
 * links.
 */
package com.torbeno.iptvplayer.core

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 给手机网页用的临时配对服务器（纯 java.net，普通 HTTP）。
 *
 * start 时生成一个 6 位码并在局域网开一个端口；手机扫码进到网页，
 * 网页 POST /api/pair/submit 把 {code,url,name,epg} 推过来，码对上才回调 onPush。
 *
 * 使用：
 *  val pair = server.start()
 *  // 用 pair.url 生成二维码
 *  server.stop()
 */
class PairingServer(
    /** 网页上展示的设备名称 */
    private val deviceLabel: String,
    private val onPush: (url: String, name: String, epg: String) -> Boolean,
) {
    /**
     * Non-null only between a successful start and stop; closing it makes the blocking accept
     * throw, which ends the accept loop.
     */
    private var socket: ServerSocket? = null
    private var scope: CoroutineScope? = null
    /**
     * Empty until start assigns a code; every incoming code is compared against this value.
     */
    private var code: String = ""

    fun start(preferredPort: Int = 8791): PairInfo? {
        stop()
        // The upper bound is exclusive, so the code is always six digits from 100000 to 999999,
        // with no leading zero.
        code = SecureRandom().asKotlinRandom().nextInt(100_000, 1_000_000).toString()

        // 从 preferredPort 起依次尝试 10 个端口
        val srv = (preferredPort..preferredPort + 9).firstNotNullOfOrNull { p ->
            runCatching { ServerSocket(p, 16, InetAddress.getByName("0.0.0.0")) }.getOrNull()
        } ?: return null
        // Ports are tried inclusively, for example 8791 to 8800, with a backlog of 16 on all
        // interfaces; if every bind fails, start returned null above with no socket or scope set.
        socket = srv

        val ip = lanIp()
        val info = PairInfo(
            code,
            "http://$ip:${srv.localPort}/pair?code=$code",
            ip,
            srv.localPort,
        )

        // SupervisorJob keeps one failing child from cancelling its siblings or the scope.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        scope!!.launch { acceptLoop(srv, info) }
        return info
    }

    /**
     * The socket is closed before the scope is cancelled because cancellation alone does not
     * interrupt a thread blocked in accept. It is safe to call when nothing is running.
     */
    fun stop() {
        runCatching { socket?.close() }
        socket = null
        scope?.cancel()
        scope = null
    }

    /**
     * withContext makes each launched handler a child of this coroutine, so it belongs to the
     * scope that stop cancels.
     */
    private suspend fun acceptLoop(srv: ServerSocket, info: PairInfo) = withContext(Dispatchers.IO) {
        while (isActive && !srv.isClosed) {
            val client = try { srv.accept() } catch (_: Exception) { break }
            // 单次短连接，处理完即关。
            launch {
                // Errors such as read timeouts are swallowed, and handle's use block still closes
                // the client socket.
                runCatching { handle(client, info) }
            }
        }
    }

    private fun handle(socket: Socket, info: PairInfo) {
        socket.use { s ->
            s.soTimeout = 5000
            val input = s.getInputStream()
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192)
            // A connection that sends nothing gets no reply.
            val reqLine = reader.readLine() ?: return
            // "GET /pair?code=123456 HTTP/1.1" splits into method "GET" and path
            // "/pair?code=123456".
            val parts = reqLine.split(" ")
            val method = parts.getOrElse(0) { "" }
            val path = parts.getOrElse(1) { "/" }

            var contentLen = 0
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                if (line.startsWith("Content-Length:", ignoreCase = true)) {
                    // A non-numeric value gives 0, so no body is read; if the header repeats, the
                    // last one wins.
                    contentLen = line.substringAfter(':').trim().toIntOrNull() ?: 0
                }
            }

            val body = if (contentLen > 0) {
                // Content-Length counts bytes, but this buffer counts decoded chars and is capped
                // at 65536. For the percent-encoded ASCII body the page sends, the two counts
                // match.
                val buf = CharArray(contentLen.coerceAtMost(65536))
                var off = 0
                while (off < buf.size) {
                    val n = reader.read(buf, off, buf.size - off)
                    // At end of stream the body keeps only what arrived.
                    if (n < 0) break
                    off += n
                }
                String(buf, 0, off)
            } else ""

            val out = s.getOutputStream()
            when {
                method == "GET" && path.startsWith("/pair") -> {
                    // "/pair?code=123456&x=1" gives "123456"; a path without code= gives "", which
                    // never equals a six-digit code.
                    val givenCode = path.substringAfter("code=", "").substringBefore('&')
                    val ok = givenCode == code
                    respond(
                        out, if (ok) 200 else 400, "text/html; charset=utf-8",
                        if (ok) page() else """<meta charset='utf-8'><h3>二维码已失效，请在设备上重新打开设置</h3>""",
                    )
                }
                method == "POST" && path == "/api/pair/submit" -> {
                    val form = parseForm(body)
                    val url = form["url"].orEmpty()
                    val name = form["name"].orEmpty().ifBlank { "扫码添加的源" }
                    val epg = form["epg"].orEmpty()
                    // The && chain short-circuits, so onPush runs only after the code and URL
                    // checks pass. Its Boolean result then decides between 200 and 400. A blank
                    // epg is accepted.
                    val ok = form["code"] == code &&
                        M3uParser.normalizeSourceUrl(url) != null &&
                        (epg.isBlank() || M3uParser.normalizeSourceUrl(epg) != null) &&
                        onPush(url, name, epg)
                    respond(
                        out, if (ok) 200 else 400, "application/json; charset=utf-8",
                        if (ok) """{"ok":true}""" else """{"error":"地址不合法或二维码已失效"}""",
                    )
                }
                else -> respond(out, 404, "text/plain; charset=utf-8", "Not Found")
            }
        }
    }

    /**
     * "code=123456&name=a%20b" becomes {code=123456, name=a b}. A part without '=' maps to "", a
     * repeated key keeps its last value, and a value that fails to decode stays raw.
     */
    private fun parseForm(body: String): Map<String, String> =
        body.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            k to runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
        }

    private fun respond(out: OutputStream, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        val header = buildString {
            // A status of 200 writes "HTTP/1.1 200" with no reason phrase, and any status other
            // than 200 or 400 is written as 404.
            append("HTTP/1.1 ${when (status) { 200 -> "200" 400 -> "400 Bad Request" else -> "404 Not Found" }}\r\n")
            append("Content-Type: $type\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        // The header is ASCII while the body is UTF-8, so Content-Length above is the UTF-8 byte
        // count rather than the char count.
        out.write(header.toByteArray(Charsets.US_ASCII))
        out.write(bytes)
        out.flush()
    }

    /**
     * deviceLabel and the current code are inserted as-is by Kotlin string templates into both the
     * HTML and the script, and the script sends that code back with each submission.
     */
    private fun page(): String = """<!doctype html>
<html lang="zh-CN"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>扫码添加源</title>
<style>
  body{margin:0;font-family:system-ui,-apple-system,PingFang SC,Segoe UI,sans-serif;background:#0b132b;color:#e8eefc}
  .wrap{max-width:560px;margin:40px auto;padding:24px}
  h1{font-size:20px;margin:0 0 8px}
  .sub{color:#89a0c7;font-size:14px;margin-bottom:24px}
  label{display:block;font-size:13px;color:#89a0c7;margin-top:16px;margin-bottom:4px}
  input{width:100%;border:1px solid #1f3259;background:#162340;color:#e8eefc;border-radius:8px;padding:11px 12px;font-size:16px;outline:none}
  input:focus{border-color:#5bc0ff}
  button{width:100%;margin-top:24px;padding:12px 16px;border-radius:8px;background:linear-gradient(135deg,#5bc0ff,#7dd3fc);color:#0b1413;font-weight:700;font-size:16px;border:0;cursor:pointer}
  button[disabled]{opacity:.6}
  .msg{margin-top:8px;font-size:13px;min-height:20px}
  .ok{color:#86efac}.err{color:#fca5a5}
  .hint{color:#89a0c7;font-size:13px;margin-top:16px}
</style></head>
<body><div class="wrap">
<h1>添加直播源到 $deviceLabel</h1>
<p class="sub">配对码 $code</p>
<form id="f">
<label>M3U 订阅地址（必填）</label>
<input id="url" type="url" required autocomplete="off" placeholder="http://NAS:9797/密码/playlist.m3u">
<label>名称（可选）</label><input id="name" autocomplete="off" placeholder="家里 NAS">
<label>节目单地址（可选，留空自动发现）</label><input id="epg" autocomplete="off" placeholder="http://NAS:9797/密码/epg.xml">
<button type="submit" id="btn">确定添加</button>
<div class="msg" id="msg"></div>
</form>
<p class="hint">点「确定添加」后，源会立刻出现在${deviceLabel}的列表里，确认无误再点保存。可以连续添加多个。</p>
</div><script>
var code="$code";
document.getElementById("f").addEventListener("submit",async function(e){
 e.preventDefault();
 var msg=document.getElementById("msg"),btn=document.getElementById("btn");
 msg.style.color="#7dd3fc";msg.textContent="正在推送…";btn.disabled=true;
 var body="code="+encodeURIComponent(code)+
  "&url="+encodeURIComponent(document.getElementById("url").value.trim())+
  "&name="+encodeURIComponent(document.getElementById("name").value.trim())+
  "&epg="+encodeURIComponent(document.getElementById("epg").value.trim());
 try{
  var r=await fetch("/api/pair/submit",{method:"POST",headers:{"Content-Type":"application/x-www-form-urlencoded"},body:body});
  var d=await r.json();
  if(r.ok){
   msg.style.color="#86efac";
   msg.textContent="已推送，回${deviceLabel}点保存生效。可继续添加下一个。";
   document.getElementById("url").value="";
   document.getElementById("name").value="";
   document.getElementById("epg").value="";
  }else{
   msg.style.color="#fca5a5";msg.textContent="失败："+(d.error||r.status);
  }
 }catch(err){msg.style.color="#fca5a5";msg.textContent="失败："+err.message;}
 btn.disabled=false;
});
</script></body></html>"""

    /** 取已启用的非回环网卡上的 IPv4 地址（优先 192.168 / 10.x / 172.16-31） */
    private fun lanIp(): String {
        // getNetworkInterfaces may return null, which here becomes an empty list.
        val candidates = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && it is Inet4Address }
            .mapNotNull { it.hostAddress }
        return candidates.firstOrNull { it.startsWith("192.168.") || it.startsWith("10.") || is172Private(it) }
            ?: candidates.firstOrNull { !it.startsWith("169.254.") }
            ?: ""
    }

    private fun is172Private(ip: String): Boolean {
        if (!ip.startsWith("172.")) return false
        val second = ip.split('.').getOrNull(1)?.toIntOrNull() ?: return false
        return second in 16..31
    }
}
