// STAND-IN for PersistentCookieJar's cache: the current cookies, one per name/domain/path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(list: Collection<Cookie>) = list.forEach { cookies[key(it)] = it }
    fun removeAll(list: Collection<Cookie>) = list.forEach { cookies.remove(key(it)) }
    /**
     * Iterates over a copy, so remove() on the iterator leaves the cache unchanged. The library's
     * cache removes the cookie in that case.
     */
    override fun iterator() = cookies.values.toList().iterator()

    companion object {
        fun key(c: Cookie) = (if (c.secure) "https" else "http") + "://" + c.domain + c.path + "|" + c.name
    }
}
