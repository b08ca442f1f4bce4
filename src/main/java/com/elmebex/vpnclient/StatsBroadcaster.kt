package com.elmebex.vpnclient

/**
 * Posted on the service's statsHandler while the data loop runs: each tick broadcasts the
 * session's stats to the plugins and posts the next one.
 */
internal class StatsBroadcaster(private val service: SoftetherVpnService) : Runnable {
    override fun run() {
        if (!service.dataLoopRunning) return
        service.broadcastEvent(SoftetherVpnService.MSG_EVENT_STATS_UPDATED) {
            putByteArray("stats", service.currentStats)
            putString("assignedIp", service.currentAssignedIp)
            putString("gatewayIp", service.currentGatewayIp)
        }
        service.statsHandler.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        const val INTERVAL_MS = 500L
    }
}
