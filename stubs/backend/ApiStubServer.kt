/*
 * Answers in the success/msg/data JSON shape on a loopback port, where 0 picks a free one. Codes
 * are random six-digit values kept per phone until a matching login removes them. Login creates a
 * numbered account once per phone and a UUID token. Logout drops the account and all its tokens.
 * Every answer, failures included, goes out with HTTP 200.
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * 替身：App 的后端（/prod-api/ 下的 ApiService 接口）拿不到，这里在 127.0.0.1 上用 JDK 的 HttpServer + Gson
 * 按 ApiResponse 结构作答，兼作短信网关：验证码打印在控制台。
 */
class ApiStubServer(port: Int = 0) {

    private val gson = Gson()
    private val random = SecureRandom()
    private val nextUserId = AtomicLong(10000)

    /** 手机号 → 最近一次发出的验证码（用一次即失效），即手机收到的短信 */
    val codes = ConcurrentHashMap<String, String>()
    /** 手机号 → 用户 ID */
    private val accounts = ConcurrentHashMap<String, Long>()
    /** token → 手机号 */
    private val tokens = ConcurrentHashMap<String, String>()
    /** deviceID → 收到的上报（接口路径） */
    val reports = ConcurrentHashMap<String, MutableList<String>>()
    /** 接口路径 → 最近一次请求头 */
    val lastHeaders = ConcurrentHashMap<String, Headers>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/prod-api/") { handle(it) }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/prod-api/"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/prod-api/")
        lastHeaders[path] = ex.requestHeaders
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val phoneOfToken = tokens[ex.requestHeaders.getFirst("header-token").orEmpty()]
        val answer = when ("${ex.requestMethod} $path") {
            "POST user/sendMsgCode" -> {
                val phone = body.get("phone")?.asString.orEmpty()
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[phone] = code
                println("【短信】$phone 的验证码：$code")
                ok(null)
            }
            "POST user/login" -> {
                val phone = body.get("mobile")?.asString.orEmpty()
                val code = body.get("smsCode")?.asString.orEmpty()
                if (!codes.remove(phone, code)) fail("验证码错误或已失效")
                else {
                    accounts.computeIfAbsent(phone) { nextUserId.incrementAndGet() }
                    val token = UUID.randomUUID().toString()
                    tokens[token] = phone
                    ok(mapOf("accessToken" to token))
                }
            }
            "GET user/login/info" -> phoneOfToken?.let {
                ok(mapOf("userId" to accounts[it], "mobile" to it, "avatar" to ""))
            } ?: fail("登录已失效，请重新登录")
            "POST user/log/out" -> phoneOfToken?.let { phone ->
                accounts.remove(phone)
                tokens.values.removeIf { it == phone }
                ok(null)
            } ?: fail("登录已失效，请重新登录")
            "POST user/hw/app/awaken", "POST user/hw/app/activate", "POST user/hw/app/track/activate" -> {
                val device = ex.requestHeaders.getFirst("deviceID").orEmpty()
                reports.computeIfAbsent(device) { CopyOnWriteArrayList() }.add(path)
                ok(null)
            }
            else -> fail("接口不存在")
        }
        val bytes = gson.toJson(answer).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun ok(data: Any?) = mapOf("success" to true, "msg" to "", "data" to data)

    private fun fail(msg: String) = mapOf("success" to false, "msg" to msg)
}

/** 单独运行：参数为端口，默认 8080 */
fun main(args: Array<String>) {
    val server = ApiStubServer(args.firstOrNull()?.toInt() ?: 8080)
    println("后端替身已启动：${server.baseUrl}")
}
