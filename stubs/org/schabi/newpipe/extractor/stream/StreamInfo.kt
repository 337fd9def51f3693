// Stand-in for NewPipe Extractor's StreamInfo: fetches {youtube.baseUrl}/watch?v=ID (see standin.YouTubeStandIn).
package org.schabi.newpipe.extractor.stream

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONException
import org.json.JSONObject
import org.schabi.newpipe.extractor.exceptions.*

class AudioStream(val content: String, val averageBitrate: Int)

class StreamInfo(val name: String, val audioStreams: List<AudioStream>) {
    companion object {
        private val ID = Regex("""(?:[?&]v=|youtu\.be/|/shorts/)([\w-]+)""")

        /**
         * Unlike NewPipe Extractor's getInfo, which fetches YouTube through the downloader set by
         * NewPipe.init, this stub reads JSON from the server named in the youtube.baseUrl property
         * and accepts only ids matched by ID.
         */
        @JvmStatic
        fun getInfo(url: String): StreamInfo {
            val base = System.getProperty("youtube.baseUrl")
                ?: throw ExtractionException("System property youtube.baseUrl is missing")
            val id = ID.find(url)?.groupValues?.get(1) ?: throw ParsingException("No video id in $url")
            val watch = "$base/watch?v=$id"
            val conn = URI(watch).toURL().openConnection() as HttpURLConnection
            try {
                when (val code = conn.responseCode) {
                    429 -> throw ReCaptchaException("reCaptcha challenge requested", watch)
                    404 -> throw ContentNotAvailableException("Video $id is not available")
                    200 -> {}
                    else -> throw IOException("HTTP $code for $watch")
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                try {
                    val o = JSONObject(body)
                    when (val status = o.getString("status")) {
                        "age-restricted" -> throw AgeRestrictedContentException("Video $id is age restricted")
                        "ok" -> {}
                        else -> throw ParsingException("Unknown status $status")
                    }
                    val a = o.getJSONArray("streams")
                    return StreamInfo(o.getString("title"), (0 until a.length()).map {
                        val s = a.getJSONObject(it)
                        AudioStream(s.getString("url"), s.getInt("bitrate"))
                    })
                } catch (e: JSONException) {
                    throw ParsingException("Could not parse response for $id: ${e.message}")
                }
            } finally {
                conn.disconnect()
            }
        }
    }
}
