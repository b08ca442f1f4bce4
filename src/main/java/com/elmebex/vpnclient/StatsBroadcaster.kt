/*
 * Each run sends one stats event and posts itself again 500 ms later. The chain ends at the first
 * run that finds dataLoopRunning false, so restarting it needs a new post. putStats writes stats,
 * assignedIp and gatewayIp the same way for events and replies.
 */
package com.elmebex.vpnclient

import android.os.Bundle

/**
 * Posted on the service's statsHandler while the data loop runs: each tick broadcasts the
 * session's stats to the plugins and posts the next one.
 */
internal class StatsBroadcaster(private val service: SoftetherVpnService) : Runnable {
    override fun run() {
        if (!service.dataLoopRunning) return
        service.broadcastEvent(SoftetherVpnService.MSG_EVENT_STATS_UPDATED) { putStats(service) }
        service.statsHandler.postDelayed(this, 500)
    }
}

/** The session's stats blob and addresses, as the plugin reads them from a stats event or reply. */
internal fun Bundle.putStats(service: SoftetherVpnService) {
    putByteArray("stats", service.currentStats)
    putString("assignedIp", service.currentAssignedIp)
    putString("gatewayIp", service.currentGatewayIp)
}
