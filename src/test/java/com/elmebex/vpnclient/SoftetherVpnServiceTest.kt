package com.elmebex.vpnclient

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vpnserver.StandInVpnServer
import vpntun.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
class SoftetherVpnServiceTest {
    private lateinit var server: StandInVpnServer
    private lateinit var host: PluginHost

    @Before
    fun setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        server = StandInVpnServer(0, "HUB", "alice", "secret", "10.8.0.2/24", "10.8.0.1", "10.8.0.53,10.8.0.54")
        host = PluginHost()
        host.bindService()
        host.attach()
        host.call("requestPermission")
    }

    @After
    fun tearDown() {
        host.call("disconnect")
        host.runUntil(10_000) { host.service?.dataLoopRunning == false }
        server.close()
    }

    private fun args(vararg extra: Pair<String, Any?>) = mapOf(
        "serverAddress" to "127.0.0.1", "serverPort" to server.port(), "hubName" to "HUB",
        "username" to "alice", "password" to "secret", "keepaliveIntervalMs" to 100,
    ) + extra

    @Test
    fun connectAnswersTrueAndTheLeaseReconfiguresTheTun() {
        println("PREPARE=" + android.net.VpnService.prepare(host.app))
        assertEquals(listOf(true), host.call("connect", args()))
        println("LAST=" + ShadowVpnServiceBuilder.lastEstablished())
        host.runUntil(5_000) { ShadowVpnServiceBuilder.lastEstablished()?.addresses == listOf("10.8.0.2/24") }
        val tun = ShadowVpnServiceBuilder.lastEstablished()!!
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        assertEquals(listOf("10.8.0.53", "10.8.0.54"), tun.dnsServers)
        println(host.events(PluginHost.EVENTS))
        host.runUntil(1_500)
        println(host.events(PluginHost.STATS))
        assertTrue(shadowOf(host.service).lastForegroundNotification != null)
    }
}
