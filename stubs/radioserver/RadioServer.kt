// Stand-in for the radio server the app fetches from, run on this machine: the station list and
// the promotion flag from stations.json beside this file, each station's image, and each
// station's stream as endless silent MP3 frames with ICY metadata carrying the station's song.
// Plain HTTP/1.0 over a socket, as stream servers answer: header names go out as written
// ("icy-metaint"), which the player reads case by case.
package radioserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

object RadioServer {
    const val METAINT = 8192
    private val dir = File("stubs/radioserver")
    private var server: ServerSocket? = null

    /** One silent frame: MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono; all-zero side info. */
    private val frame = ByteArray(104).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x10; it[3] = 0xC4.toByte()
    }

    fun start(port: Int) {
        if (server != null) return
        val data = JsonParser.parseString(File(dir, "stations.json").readText().replace("{server}", "http://localhost:$port/")).asJsonObject
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { client.use { answer(it, data) } }
            }
        }
    }

    fun stop() {
        server?.close()
        server = null
    }

    private fun answer(client: Socket, data: JsonObject) {
        val lines = client.getInputStream().bufferedReader().let { reader -> generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList() }
        val path = lines.firstOrNull()?.split(" ")?.getOrNull(1) ?: return
        val icy = lines.any { it.equals("Icy-MetaData: 1", true) }
        val out = client.getOutputStream()
        try {
            when {
                path == "/radios" -> send(out, "application/json", data.toString().toByteArray())
                path == "/promotions" -> send(out, "application/json", data["promotion"].toString().toByteArray())
                path == "/image.png" -> send(out, "image/png", File(dir, "image.png").readBytes())
                path.startsWith("/stream/") -> {
                    val station = data["items"].asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == path.substringAfterLast('/') }
                    if (station == null) out.write("HTTP/1.0 404 Not Found\r\n\r\n".toByteArray()) else stream(out, station, icy)
                }
                else -> out.write("HTTP/1.0 404 Not Found\r\n\r\n".toByteArray())
            }
        } catch (e: IOException) {
            // The client went away.
        }
    }

    private fun send(out: OutputStream, type: String, body: ByteArray) {
        out.write("HTTP/1.0 200 OK\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray())
        out.write(body)
    }

    private fun stream(out: OutputStream, station: JsonObject, icy: Boolean) {
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n${if (icy) "icy-metaint: $METAINT\r\n" else ""}\r\n".toByteArray())
        val title = "StreamTitle='${station["song"].asString.replace("'", "")}';".toByteArray()
        val blocks = (title.size + 15) / 16
        val metadata = ByteArray(1 + blocks * 16).also { it[0] = blocks.toByte(); title.copyInto(it, 1) }
        var offset = 0
        while (true) {
            out.write(ByteArray(METAINT) { frame[(offset + it) % frame.size] })
            offset = (offset + METAINT) % frame.size
            if (icy) out.write(metadata)
        }
    }
}
