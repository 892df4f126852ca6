// Replacement for the campus course service, for runs and tests only (not part of the app): an HTTP
// server on loopback that answers GET /mapi_wecourse/pubGetCourse from the courses in a data file.
package courseservice

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class CourseServer(data: File) {
    private class Module(val type: Int, val pushUri: String?)
    private class Course(val id: String, val hmac: String, val modules: List<Module>)
    private class Response(val errno: Int, val error: String, val modules: List<Module>?)

    private val gson = Gson()

    /** How many requests it has answered. */
    @Volatile
    var requests = 0

    private val courses = gson.fromJson(data.readText(), Array<Course>::class.java).associateBy { it.id }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/mapi_wecourse/pubGetCourse") { exchange ->
            requests++
            val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val id = query["id"] ?: ""
            val course = courses[id]
            val response = when {
                course == null -> Response(1, "no such course: $id", null)
                course.hmac != query["hmac"] -> Response(2, "wrong hmac for course $id", null)
                else -> Response(0, "", course.modules)
            }
            val body = gson.toJson(response).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    /** The base URL to give the app, ending with a slash. */
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"
}
