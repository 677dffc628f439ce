// Stand-in for the app's holiday server (https://primary.example/api/ and
// https://secondary.example/api/, which cannot be had): a small HTTP server on 127.0.0.1 serving
// holidays and ad settings from the data files in stubs/resources/holidayserver/.
package holidayserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Year

/** [failing]: answer HTTP 500 to every request. [port] 0 takes any free port. */
class HolidayServer(private val port: Int = 0, private val failing: Boolean = false) {

    private val gson = Gson()
    private var server: HttpServer? = null

    /** Starts serving and returns the base URL, "http://127.0.0.1:<port>/api/". */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        httpServer.createContext("/api/") { handle(it) }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}/api/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            failing -> send(exchange, 500, "{\"error\": \"server failing\"}")
            exchange.requestURI.path == "/api/events/gba" -> send(exchange, 200, gson.toJson(holidays(query["alias"])))
            exchange.requestURI.path == "/api/ad-mob/app" -> {
                val settings = gson.fromJson(read("admob.json"), JsonObject::class.java).get(query["id"] ?: "")
                if (settings == null) send(exchange, 404, "{\"error\": \"unknown app id\"}")
                else send(exchange, 200, gson.toJson(settings))
            }
            else -> send(exchange, 404, "{\"error\": \"not found\"}")
        }
    }

    /** The holidays of [country] in the current year, as {"title", "date": "yyyy-MM-dd"}. */
    private fun holidays(country: String?): List<Map<String, String>> {
        val year = Year.now().value
        return read("holidays.csv").lines().map { it.split(",", limit = 3) }
            .filter { it.size == 3 && it[0] == country }
            .map { mapOf("title" to it[2], "date" to "$year-${it[1]}") }
    }

    private fun read(name: String): String =
        HolidayServer::class.java.getResourceAsStream("/holidayserver/$name")!!.reader(Charsets.UTF_8).use { it.readText() }

    private fun send(exchange: HttpExchange, status: Int, json: String) {
        val body = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

/** Runs the server standalone: `java -cp ... holidayserver.HolidayServerKt [port]`. */
fun main(args: Array<String>) {
    println(HolidayServer(args.firstOrNull()?.toInt() ?: 0).start())
}
