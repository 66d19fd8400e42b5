/*
 * Builds an OkHttp Dns that resolves names over HTTPS through two public resolvers, tried in list
 * order. Both resolvers share one client with 8-second connect and read timeouts and ask for IPv4
 * answers only. The failover wrapper moves on to the next resolver whenever one throws or returns
 * an empty list.
 */
package fenverex.com.data.remote

import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object DohDns {

    /**
     * The resolver URLs are IP literals, so reaching them needs no DNS lookup of their own.
     */
    private val SERVERS = listOf(
        "https://8.8.8.8/dns-query",
        "https://9.9.9.9/dns-query"
    )

    fun create(): Dns {
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
        val resolvers = SERVERS.map {
            DnsOverHttps.Builder()
                .client(client)
                .url(it.toHttpUrl())
                .includeIPv6(false)
                .build()
        }
        return FailoverDns(resolvers)
    }

    // Tries each resolver in turn and returns the first non-empty answer.
    private class FailoverDns(private val resolvers: List<Dns>) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Holds the most recent failure, so the error thrown at the end comes from the last
            // resolver that failed.
            var last: Exception? = null
            for (resolver in resolvers) {
                val result = runCatching { resolver.lookup(hostname) }
                // Throwables that are not Exceptions are wrapped so they can be rethrown under the
                // Dns contract.
                result.exceptionOrNull()?.let { last = it as? Exception ?: Exception(it) }
                result.getOrDefault(emptyList()).takeIf { it.isNotEmpty() }?.let { return it }
            }
            // When every resolver returned an empty list without throwing, an UnknownHostException
            // naming the host is thrown.
            throw last ?: UnknownHostException(hostname)
        }
    }
}
