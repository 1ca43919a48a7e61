package com.pridalio.android.gamebase.url

import java.net.URI

/**
 * A URL compared by its parts: scheme and host without regard to case, path, and query
 * parameters in any order.
 */
class Url(url: String?) {
    private val uri: URI? = try { URI(url) } catch (e: Exception) { null }

    val protocol: String? = uri?.scheme

    private val key: Any? = uri?.let {
        listOf(it.scheme?.lowercase(), it.host?.lowercase(), it.path, it.query?.split("&")?.toSet())
    }

    override fun equals(other: Any?) = other is Url && key == other.key

    override fun hashCode() = key.hashCode()
}
