/*
 * Stand-in for the app's update server, used by the tests and the start command: a static file
 * server on 127.0.0.1 that serves one folder (this one holds manifest.json and tcv3ble.apk) at the
 * URL of the app's `update_manifest_url` setting.
 */
package tr.com.aldalia.tcv3ble.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object UpdateServerStub {
    private var server: HttpServer? = null

    /** Serves the files of [dir] at http://127.0.0.1:[port]/<name>; anything else answers 404. */
    fun start(dir: File, port: Int = 8765) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { exchange ->
                val file = File(dir, exchange.requestURI.path.removePrefix("/"))
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Serves stubs/update-server (or the folder given) until the process is stopped. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(File(args.firstOrNull() ?: "stubs/update-server"))
        println("update server stand-in: http://127.0.0.1:8765/manifest.json")
    }
}
