package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Resolver
import org.xbill.DNS.SimpleResolver

/**
 * dnsjava can't read the device's DNS servers: hand the lookup those of the active network, over TCP.
 * Where the network names none, the lookup keeps the resolver it was given.
 */
fun Lookup.prepare(context: Context) {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val servers = manager.getLinkProperties(manager.activeNetwork)?.dnsServers.orEmpty()
    if (servers.isNotEmpty()) {
        setResolver(ExtendedResolver(servers.map<_, Resolver> { SimpleResolver(it).apply { setTCP(true) } }))
    }
}
