package com.eltetix.player.data

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.security.cert.CertPathValidatorException
import javax.net.ssl.SSLException

/**
 *  Net  -- اتصال HTTP بالسيرفر: ريداركت يدوي، CertException لو شهادة HTTPS مش موثوقة،
 *  ورسايل خطأ مفهومة للمستخدم.
 */
object Net {

    private const val UA = "ElteTixPlayer/1.1 (Android)"

    fun open(url: String, timeoutMs: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = "GET"
            // Redirects are turned off so that connect can count the hops itself and resolve each
            // Location against the current URL.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "*/*")
        }

    // مشكلة شهادة SSL؟ بندوّر في سلسلة الأسباب لحد 8 مستويات.
    private fun isCertError(t: Throwable?): Boolean {
        var cur = t
        var depth = 0
        // depth++ < 8 tests the value before the increment, so at most eight throwables are
        // checked: the original one and seven causes. This also stops the walk if a cause chain
        // loops back on itself.
        while (cur != null && depth++ < 8) {
            if (cur is CertPathValidatorException) return true
            // A plain SSLException counts as a certificate error only when its message contains
            // one of these phrases, matched case-insensitively.
            if (cur is SSLException) {
                val m = cur.message ?: ""
                if (m.contains("Trust anchor", true)
                    || m.contains("certification path", true)
                    || m.contains("certificate", true)) return true
            }
            cur = cur.cause
        }
        return false
    }

    private fun resolve(base: String, loc: String): String {
        if (loc.startsWith("http://") || loc.startsWith("https://")) return loc
        val u = URL(base)
        return if (loc.startsWith("/"))
            "${u.protocol}://${u.host}${if (u.port > 0) ":${u.port}" else ""}$loc"
        else base.substringBeforeLast('/') + "/" + loc
    }

    /**
     * يفتح كنيكشن لو الردّ 2xx، وإلا يرفع HttpException بجسم الخطأ.
     * بيمشي الريداركت يدويًا (لحد 6 مرات).
     * لو شهادة SSL مش موثوقة على HTTPS — يرفع CertException (مفيش رجوع لـ HTTP من ورا المستخدم).
     */
    fun connect(url: String, timeoutMs: Int = 20_000): HttpURLConnection {
        var cur = url
        var redirects = 0
        while (true) {
            var conn: HttpURLConnection? = null
            try {
                conn = open(cur, timeoutMs)
                // Reading responseCode sends the request. Any IO failure here falls through to the
                // generic catch below.
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                    conn.disconnect()
                    // redirects++ compares the old value, so six redirects are followed and the
                    // seventh 3xx throws HttpException with an empty body. A missing or blank
                    // Location fails on the first 3xx.
                    if (loc.isNullOrBlank() || redirects++ >= 6)
                        throw HttpException(code, "")
                    cur = resolve(cur, loc.trim())
                    continue
                }
                if (code !in 200..299) {
                    // جسم الخطأ اختياري؛ لو قرايته فشلت نكمّل بنص فاضي
                    val body = try {
                        conn.errorStream?.bufferedReader()?.use { it.readText() }
                    } catch (_: Exception) {
                        null
                    } ?: ""
                    conn.disconnect()
                    throw HttpException(code, body)
                }
                return conn
            } catch (e: HttpException) {
                // HttpException is rethrown untouched because its connection is already
                // disconnected. Without this, the generic handler would also check it for a
                // certificate error.
                throw e
            } catch (e: Exception) {
                // runCatching keeps a failing disconnect from hiding the original exception.
                runCatching { conn?.disconnect() }
                // شهادة غير موثوقة: نرفع CertException ورسالتها بتقول للمستخدم يكتب http:// بنفسه
                if (isCertError(e)) throw CertException(URL(cur).host)
                throw e
            }
        }
    }

    /** GET يرجّع النص كامل (للـ API). */
    fun get(url: String, timeoutMs: Int = 20_000): String {
        if (url.startsWith("file://", ignoreCase = true))
            return File(URI(url)).readText()
        val conn = connect(url, timeoutMs)
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // finally disconnects even when reading the body throws.
            conn.disconnect()
        }
    }

    /** GET يرجّع قارئ عشان نقرا الـ m3u سطر سطر. */
    fun reader(url: String, timeoutMs: Int = 45_000): BufferedReader {
        if (url.startsWith("file://", ignoreCase = true)) {
            val f = File(URI(url))      // بنفتح الملف زي أي ملف عادي
            return BufferedReader(
                InputStreamReader(FileInputStream(f), Charsets.UTF_8), 64 * 1024
            )
        }
        // The caller owns the returned reader and must close it, which closes the underlying
        // stream. The connection is not disconnected here.
        val conn = connect(url, timeoutMs)
        return BufferedReader(
            InputStreamReader(conn.inputStream, Charsets.UTF_8), 64 * 1024
        )
    }

    fun readableError(t: Throwable): String {
        val msg = t.message ?: ""
        return when {
            t is LoginException -> msg
            // Checks run in order: specific HTTP codes come before the general HttpException, and
            // exception types come before the message-text fallbacks, which catch wrapped errors
            // whose class did not match.
            t is CertException ->
                "شهادة الأمان للسيرفر ${t.host} مش موثوقة. اكتب العنوان بـ http:// " +
                "بدل https:// وجرّب تاني"
            t is HttpException && t.code == 401 -> "اسم المستخدم أو كلمة المرور غلط"
            t is HttpException && t.code == 403 -> "السيرفر رفض الوصول (403) - اتأكد إن الحساب شغال"
            t is HttpException && t.code == 404 -> "الرابط مش موجود على السيرفر (404)"
            t is HttpException -> "السيرفر رد بخطأ رقم ${t.code}"
            t is UnknownHostException ->
                "مش لاقي السيرفر. اتأكد من اسم السيرفر أو لينك الـ m3u"
            t is SocketTimeoutException -> "السيرفر مش بيرد. جرّب تاني أو اتأكد من النت"
            t is ConnectException -> "مش قادر أتصل بالسيرفر. اتأكد من النت ومن عنوان السيرفر"
            msg.contains("Unable to resolve host", true) ->
                "مش لاقي السيرفر. اتأكد من اسم السيرفر أو لينك الـ m3u"
            msg.contains("timeout", true) -> "السيرفر مش بيرد. جرّب تاني"
            msg.contains("Trust anchor", true) ->
                "شهادة الأمان للسيرفر مش موثوقة. اكتب العنوان بـ http://"
            else -> msg.ifBlank { "حصلت مشكلة غير متوقعة. جرّب تاني" }
        }
    }
}
