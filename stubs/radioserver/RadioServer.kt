// Stand-in for the radio server the app fetches from, run on this machine: the station list and
// the promotion flag from stations.json beside this file, each station's image, and each
// station's stream as endless silent MP3 frames with ICY metadata carrying the station's song.
package radioserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object RadioServer {
    const val METAINT = 8192
    private val dir = File("stubs/radioserver")
    private var server: HttpServer? = null

    /** One silent frame: MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono; all-zero side info. */
    private val frame = ByteArray(104).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x10; it[3] = 0xC4.toByte()
    }

    fun start(port: Int) {
        if (server != null) return
        val base = "http://localhost:$port/"
        val data = JsonParser.parseString(File(dir, "stations.json").readText().replace("{server}", base)).asJsonObject
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/radios") { send(it, "application/json", data.toString().toByteArray()) }
            createContext("/promotions") { send(it, "application/json", data["promotion"].toString().toByteArray()) }
            createContext("/image.png") { send(it, "image/png", File(dir, "image.png").readBytes()) }
            createContext("/stream/") { exchange ->
                val id = exchange.requestURI.path.substringAfterLast('/')
                val station = data["items"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == id }
                if (station == null) send(exchange, "text/plain", ByteArray(0), 404) else stream(exchange, station)
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray, code: Int = 200) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun stream(exchange: HttpExchange, station: JsonObject) {
        val icy = exchange.requestHeaders.getFirst("Icy-MetaData") == "1"
        exchange.responseHeaders.add("Content-Type", "audio/mpeg")
        if (icy) exchange.responseHeaders.add("icy-metaint", METAINT.toString())
        exchange.sendResponseHeaders(200, 0)
        val title = "StreamTitle='${station["song"].asString.replace("'", "")}';".toByteArray()
        val blocks = (title.size + 15) / 16
        val metadata = ByteArray(1 + blocks * 16).also { it[0] = blocks.toByte(); title.copyInto(it, 1) }
        var offset = 0
        try {
            exchange.responseBody.use { out ->
                while (true) {
                    out.write(ByteArray(METAINT) { frame[(offset + it) % frame.size] })
                    offset = (offset + METAINT) % frame.size
                    if (icy) out.write(metadata)
                }
            }
        } catch (e: IOException) {
            // The player went away.
        }
    }
}
