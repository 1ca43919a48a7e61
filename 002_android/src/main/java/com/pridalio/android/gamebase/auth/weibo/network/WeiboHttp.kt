package com.pridalio.android.gamebase.auth.weibo.network

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Calls the Weibo OAuth API: the parameters go form-encoded in the body (POST) or the query.
 */
object WeiboHttp {
    private const val TIMEOUT_MS = 10_000

    /**
     * @return the response code, the response body and, when the call failed, its error (the call
     *     itself does not throw)
     */
    fun request(method: String, url: String, params: Map<String, String>): Triple<Int, String?, Throwable?> {
        val form = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return try {
            val isPost = method.equals("POST", ignoreCase = true)
            val connection = URL(if (isPost || form.isEmpty()) url else "$url?$form").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                if (isPost) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(form.toByteArray()) }
                }
                val code = connection.responseCode
                val stream = if (isSuccessful(code)) connection.inputStream else connection.errorStream
                Triple(code, stream?.bufferedReader()?.use { it.readText() }, null)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Triple(-1, null, e)
        }
    }

    fun isSuccessful(responseCode: Int): Boolean = responseCode in 200..299
}
