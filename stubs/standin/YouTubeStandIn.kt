// Stand-in YouTube server for tests/demo: serves /watch?v=ID as JSON and /audio/ID/RATE.wav as generated WAV.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class YouTubeStandIn(videosJson: String) : AutoCloseable {
    private val videos: Map<String, JSONObject> = JSONArray(videosJson).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("id") }
    }
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    lateinit var baseUrl: String
        private set

    fun start(): YouTubeStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/watch") { ex -> try { watch(ex) } finally { ex.close() } }
        s.createContext("/audio/") { ex -> try { audio(ex) } finally { ex.close() } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        System.setProperty("youtube.baseUrl", baseUrl)
        return this
    }

    override fun close() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun rates(v: JSONObject): List<Int> =
        v.optJSONArray("sampleRates")?.let { a -> (0 until a.length()).map { a.getInt(it) } } ?: listOf(8000, 16000, 32000)

    /**
     * Unlike YouTube, which serves an HTML watch page, this answers with JSON shaped for the stub
     * StreamInfo, picked by the video's status field.
     */
    private fun watch(ex: HttpExchange) {
        val id = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("v=") }?.substring(2)
        val v = videos[id]
        when (v?.optString("status")) {
            "captcha" -> send(ex, 429, "text/html", "<html>captcha</html>".toByteArray())
            "malformed" -> send(ex, 200, "text/html", "<html><body>not json".toByteArray())
            "age-restricted" -> send(ex, 200, "application/json", JSONObject().put("status", "age-restricted").toString().toByteArray())
            "ok" -> {
                val streams = JSONArray()
                rates(v).forEach { streams.put(JSONObject().put("url", "$baseUrl/audio/$id/$it.wav").put("bitrate", it * 16 / 1000)) }
                val o = JSONObject().put("status", "ok").put("title", v.getString("title")).put("streams", streams)
                send(ex, 200, "application/json", o.toString().toByteArray())
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun audio(ex: HttpExchange) {
        val m = Regex("/audio/([^/]+)/(\\d+)\\.wav").matchEntire(ex.requestURI.path)
        val v = m?.let { videos[it.groupValues[1]] }
        val rate = m?.groupValues?.get(2)?.toIntOrNull()
        if (v == null || v.optString("status") != "ok" || rate == null || rate !in rates(v)) {
            return send(ex, 404, "text/plain", "not found".toByteArray())
        }
        send(ex, 200, "audio/wav", wav(rate, v.optInt("seconds", 120)))
    }

    /**
     * Instead of real audio, this builds 16-bit mono PCM holding a 440 Hz sine: rate 8000 and the
     * default 120 seconds give 960000 samples, so 1920044 bytes.
     */
    private fun wav(rate: Int, seconds: Int): ByteArray {
        val n = rate * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((1000 * sin(2 * PI * 440 * i / rate)).toInt().toShort())
        return b.array()
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}
