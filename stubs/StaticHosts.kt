/*
 * Stand-in for the two outside servers that the app reads and that can't be reached here: the
 * weather agency's Atom feed host and the survey authority's GeoJSON tile host. A static file
 * server on the loopback address serves <root>/<host>/<path> from a folder (404 where no file is,
 * as the tile server answers for an empty tile; 503 while the folder is missing, as when offline),
 * and the app's https requests for those two hosts are routed to it. The app's own code is unchanged: only the start and the tests call this.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object StaticHosts {
    val HOSTS = setOf("www.data.jma.go.jp", "cyberjapandata.gsi.go.jp")
    private const val ROOT = "stubs.root"
    private const val PORT = "stubs.port"

    /**
     * Serves files from [root] from now on. The server and the routing are set up once per JVM
     * (a URL stream handler factory can be set only once), so the state lives in system properties,
     * which every class loader of the test sandboxes sees.
     */
    fun serve(root: File) {
        System.setProperty(ROOT, root.absolutePath)
        if (System.getProperty(PORT) != null) return
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val root = File(System.getProperty(ROOT))
            val file = File(root, exchange.requestURI.path)
            if (!root.isDirectory) {
                // No folder: the server is out of reach, as when the device is offline.
                exchange.sendResponseHeaders(503, -1)
            } else if (file.isFile) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        val address = server.address
        System.setProperty(PORT, address.port.toString())
        // A URL made before the factory keeps the JDK's own https handler for every other host.
        val jdkHttps = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host in HOSTS) {
                        URL("http", address.hostString, address.port, "/" + u.host + u.file).openConnection()
                    } else {
                        URL(jdkHttps, u.toString()).openConnection()
                    }
            }
        }
    }
}
