package com.elmebex.vpnclient

import android.app.Service
import android.content.Intent
import android.net.IpPrefix
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import vpnserver.StandInVpnServer
import vpntun.ShadowVpnServiceBuilder
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/** The service's jobs through its Messenger, with the plugin driving it as in the app, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SoftetherVpnServiceTest {
    private lateinit var server: StandInVpnServer
    private lateinit var host: PluginHost
    /**
     * Read through host on every use, so a test fails with NullPointerException if the host holds
     * no bound service.
     */
    private val service get() = host.service!!

    @Before
    fun setUp() {
        // Clears interfaces recorded by earlier tests, since the tests assert exact counts from
        // tuns() such as 2 and 4.
        ShadowVpnServiceBuilder.reset()
        // Port 0 takes a free port, which args reads back through port(). The hub, user and
        // password match args. The lease, gateway and comma-separated DNS list are what the tests
        // later expect as the lease addresses, gatewayIp and lease DNS servers.
        server = StandInVpnServer(0, "HUB", "alice", "secret", "10.8.0.2/24", "10.8.0.1", "10.8.0.53,10.8.0.54")
        host = PluginHost()
        host.bindService()
        host.attach()
        host.call("requestPermission")
    }

    @After
    fun tearDown() {
        // Disconnect, then wait until the data loop has stopped while the plugin messenger stays
        // registered. This ensures no loop still uses the server, which is closed next, when the
        // following test starts.
        host.call("disconnect")
        assertTrue(host.runUntil(10_000) { service.pluginMessengers.isNotEmpty() && !service.dataLoopRunning })
        server.close()
    }

    /** Registers a messenger of its own with the service, as a second plugin would, and keeps the events [what] it hears. */
    private fun heard(what: Int): List<Message> {
        // Each message is copied with Message.obtain because the looper recycles a Message once
        // its handler returns. The list fills only while the main looper runs, as it does inside
        // runUntil.
        val got = ArrayList<Message>()
        val raw = Messenger(Handler(Looper.getMainLooper()) { msg -> if (msg.what == what) got.add(Message.obtain(msg)); true })
        // MSG_REGISTER with replyTo set adds this messenger beside the plugin's, so the service
        // sends its events to both.
        Messenger(service.onBind(Intent())).send(Message.obtain(null, SoftetherVpnService.MSG_REGISTER).apply { replyTo = raw })
        return got
    }

    /**
     * Keys in extra replace the base ones because map + keeps the right-hand entry. For example,
     * args("password" to "wrong") changes only the password, and a null value stays as a key
     * mapped to null.
     */
    private fun args(vararg extra: Pair<String, Any?>) = mapOf(
        "serverAddress" to "127.0.0.1", "serverPort" to server.port(), "hubName" to "HUB",
        "username" to "alice", "password" to "secret", "keepaliveIntervalMs" to 100,
    ) + extra

    /**
     * Every interface established since setUp, in order. A connect that reaches the server adds
     * two: the first built from the settings, the second from the lease.
     */
    private fun tuns() = ShadowVpnServiceBuilder.established()

    /**
     * Throws if no event has arrived yet.
     */
    private fun lastStatus() = (host.events(PluginHost.EVENTS).last() as Map<*, *>)["status"]

    @Test
    fun connectBuildsTheTunConnectsAndAppliesTheLease() {
        assertEquals(listOf(true), host.call("connect", args()))
        assertTrue(host.runUntil(10_000) { tuns().size == 2 })
        val (first, lease) = tuns()
        assertEquals("ElmeBex", first.session)
        assertEquals(listOf("10.0.0.2/24"), first.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), first.routes)
        assertEquals(listOf("8.8.8.8", "8.8.4.4"), first.dnsServers)
        // Disallowing the app's own package keeps its traffic, including its link to the server,
        // outside the tunnel.
        assertEquals(listOf(host.app.packageName), first.disallowedApps)
        assertEquals(listOf("10.8.0.2/24"), lease.addresses)
        assertEquals(listOf("10.8.0.53", "10.8.0.54"), lease.dnsServers)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals("connected", lastStatus())

        // At least two samples are needed so the packetsSent comparison below compares two
        // different moments.
        assertTrue(host.runUntil(10_000) { host.events(PluginHost.STATS).size >= 2 })
        val stats = host.events(PluginHost.STATS).map { it as Map<*, *> }
        assertEquals("10.8.0.2", stats.last()["assignedIp"])
        assertEquals("10.8.0.1", stats.last()["gatewayIp"])
        assertTrue((stats.last()["packetsSent"] as Long) > (stats.first()["packetsSent"] as Long))
        assertTrue((stats.last()["bytesReceived"] as Long) > 0)
        // Plugin replies arrive as one-element lists.
        assertEquals(listOf("connected"), host.call("getStatus"))
        assertEquals("10.8.0.2", (host.call("getStats") as List<*>).let { (it[0] as Map<*, *>)["assignedIp"] })
    }

    @Test
    fun aFailedConnectReportsTheServiceMessageAndCode() {
        // Registered before any connect so that every failure's error event is kept.
        val errors = heard(SoftetherVpnService.MSG_EVENT_ERROR)
        // The socket is closed as soon as its port is read, leaving a port nothing listens on;
        // connectTimeoutMs bounds the wait there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val cases = listOf(
            args("password" to "wrong") to "Connect failed (code=4)",
            args("hubName" to "OTHER") to "Connect failed (code=3)",
            args("serverPort" to closedPort, "connectTimeoutMs" to 2000) to "Connect failed (code=1)",
            args("serverAddress" to null) to "Failed to create tunnel",
        )
        for ((config, message) in cases) {
            // A failed connect returns the code, the message and null details, and posts the same
            // message with status error.
            assertEquals(listOf("CONNECT_FAILED", message, null), host.call("connect", config))
            assertTrue(mapOf("status" to "error", "errorMessage" to message) in host.events(PluginHost.EVENTS))
        }
        // One error event arrives per case, the null-address case included. The first case, the
        // wrong password, carries code 4 and phase 2.
        assertTrue(host.runUntil(10_000) { errors.size == cases.size })
        assertEquals(4, errors[0].data.getInt("code"))
        assertEquals(2, errors[0].data.getInt("phase"))

        // A non-null prepare intent means VPN permission is not held. That fails with its own
        // message, unlike the null-address case's "Failed to create tunnel".
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals(listOf("CONNECT_FAILED", "Failed to create TUN interface", null), host.call("connect", args()))
    }

    @Test
    fun queriesAreAnsweredOverIpc() {
        host.call("connect", args())
        assertTrue(host.runUntil(10_000) { tuns().size == 2 })
        val replies = HashMap<Int, Message>()
        val me = Messenger(Handler(Looper.getMainLooper()) { replies[it.what] = Message.obtain(it); true })
        val ipc = Messenger(service.onBind(Intent()))
        // Codes 3 to 6 are the four queries. Each reply is kept under its what code, so the wait
        // expects four distinct replies.
        for (what in 3..6) ipc.send(Message.obtain(null, what).apply { replyTo = me })
        ipc.send(Message.obtain(null, SoftetherVpnService.MSG_REGISTER).apply { replyTo = me })
        // The same messenger registers twice, and the last check expects it listed only once.
        ipc.send(Message.obtain(null, SoftetherVpnService.MSG_REGISTER).apply { replyTo = me })
        assertTrue(host.runUntil(10_000) { replies.size == 4 })

        assertEquals(6, replies.getValue(SoftetherVpnService.MSG_REPLY_STATE).data.getInt("state"))
        val stats = replies.getValue(SoftetherVpnService.MSG_REPLY_STATS).data
        assertEquals(44, stats.getByteArray("stats")!!.size)
        assertEquals("10.8.0.1", stats.getString("gatewayIp"))
        assertEquals("10.8.0.2", replies.getValue(SoftetherVpnService.MSG_REPLY_IP).data.getString("ip"))
        assertEquals(0xFFFFFF00.toInt(), replies.getValue(SoftetherVpnService.MSG_REPLY_MASK).data.getInt("mask"))
        assertEquals(1, service.pluginMessengers.count { it == me })
    }

    @Test
    fun disconnectStopRevokeAndDestroyEndTheSession() {
        val disconnects = heard(SoftetherVpnService.MSG_EVENT_DISCONNECTED)
        // The four ways of ending a session, each applied to a fresh session on the same service
        // object.
        val stops = listOf<(SoftetherVpnService) -> Unit>(
            { assertEquals(listOf(null), host.call("stopTunnel")) },
            { assertEquals(Service.START_NOT_STICKY, it.onStartCommand(Intent("STOP"), 0, 1)) },
            { it.onRevoke() }, { it.onDestroy() })
        for ((i, stop) in stops.withIndex()) {
            assertEquals(listOf(true), host.call("connect", args()))
            // Each connect adds two interfaces, so after the (i+1)th connect there are 2i+2.
            assertTrue(host.runUntil(10_000) { tuns().size == 2 * i + 2 })
            stop(service)
            assertTrue(host.runUntil(10_000) { disconnects.size == i + 1 })
            // Only the newest interface is checked; its descriptor must be closed.
            assertFalse(tuns().last().tun.fileDescriptor.valid())
            assertTrue(shadowOf(service).isForegroundStopped)
            assertFalse(service.dataLoopRunning)
        }
        assertEquals(listOf("disconnected"), host.call("getStatus"))
    }

    @Test
    fun aSessionStartedSoonAfterADisconnectOutlivesTheOldSessionsCleanupTimer() {
        val disconnects = heard(SoftetherVpnService.MSG_EVENT_DISCONNECTED)
        // startTunnel connects just as connect does.
        assertEquals(listOf(true), host.call("startTunnel", args()))
        // The old session's thread is held on its way out (its first step, stopStatsBroadcast, needs the main queue's
        // lock), as a slow thread would be, so the 5 s fallback is armed for it.
        synchronized(Looper.getMainLooper().queue) { host.call("disconnect") }
        assertTrue(host.runUntil(10_000) { disconnects.size == 1 })
        assertEquals(listOf(true), host.call("connect", args()))
        assertTrue(host.runUntil(10_000) { tuns().size == 4 })

        // Advancing 6 s passes the 5 s timer armed for the old session. The new session must keep
        // its loop, descriptor and status, and no second disconnect event may arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(service.dataLoopRunning)
        assertTrue(tuns().last().tun.fileDescriptor.valid())
        assertEquals(1, disconnects.size)
        assertEquals("connected", lastStatus())
        assertEquals(listOf("connected"), host.call("getStatus"))
    }

    @Test
    fun anOldSessionEndingAfterTheCleanupTimerLeavesTheNextSessionAlone() {
        val disconnects = heard(SoftetherVpnService.MSG_EVENT_DISCONNECTED)
        val gate = CountDownLatch(1)
        val old = AtomicReference<Thread>()
        // Saved so that finally can restore it.
        val previous = ShadowLog.stream
        // The old data-loop thread is held at its first exit step, the log line, as a hung thread would be.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(line: String?) {
                // All other lines are discarded. The thread that logs the exit line is recorded
                // and blocked until the gate opens.
                if (line!!.endsWith("Data loop exited")) old.set(Thread.currentThread()).also { gate.await() }
            }
        }
        try {
            assertEquals(listOf(true), host.call("connect", args()))
            assertTrue(host.runUntil(10_000) { tuns().size == 2 })
            host.call("disconnect")
            // Fires the cleanup timer while the old thread is still held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertTrue(host.runUntil(10_000) { disconnects.size == 1 })
            assertEquals(listOf(true), host.call("connect", args()))
            assertTrue(host.runUntil(10_000) { tuns().size == 4 })
        } finally {
            // This runs in finally so a failed assertion never leaves the old thread blocked. The
            // stream is restored before the gate opens, so the released thread logs normally.
            ShadowLog.stream = previous
            gate.countDown()
        }
        // Waits for the released thread to finish its exit steps; idle() then runs whatever it
        // posted to the main looper, and the new session must be untouched.
        assertTrue(host.runUntil(10_000) { old.get()?.isAlive == false })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.dataLoopRunning)
        assertTrue(tuns().last().tun.fileDescriptor.valid())
        assertEquals(1, disconnects.size)
        assertEquals(listOf("connected"), host.call("getStatus"))
    }

    @Test
    fun connectWhileConnectedReplacesTheSession() {
        assertEquals(listOf(true), host.call("connect", args()))
        assertEquals(listOf(true), host.call("connect", args("mtu" to 1300)))
        assertTrue(service.dataLoopRunning)
        assertEquals(1300, tuns().last { it.addresses == listOf("10.0.0.2/24") }.mtu)
        assertFalse(host.events(PluginHost.EVENTS).any { (it as Map<*, *>)["status"] == "disconnected" })
    }

    @Test
    fun reconfigureRebuildsTheTunOnlyWhileASessionRuns() {
        // Without a session, reconfigure still answers true but builds no interface.
        assertEquals(listOf(true), host.call("reconfigureTunnel", mapOf("ip" to "10.9.0.5", "prefix" to 16)))
        assertEquals(0, tuns().size)

        host.call("connect", args())
        assertTrue(host.runUntil(10_000) { tuns().size == 2 })
        assertEquals(listOf(true), host.call("reconfigureTunnel", mapOf("ip" to "10.9.0.5", "prefix" to 20, "mtu" to 1300)))
        assertTrue(host.runUntil(10_000) { tuns().size == 3 })
        assertEquals(listOf("10.9.0.5/20"), tuns().last().addresses)
        assertEquals(1300, tuns().last().mtu)

        // A RECONFIGURE intent with no address in it builds no interface and leaves the loop
        // running.
        service.onStartCommand(Intent("RECONFIGURE"), 0, 1)
        assertEquals(3, tuns().size)
        assertTrue(service.dataLoopRunning)
    }

    @Test
    fun createTunAppliesTheAddressRouteAndDnsRules() {
        // The wrong password makes the server refuse, so no lease interface follows. That leaves
        // last() as the interface built from these settings.
        host.call("connect", args(
            "password" to "wrong", "mtu" to 1280,
            "staticIpv4" to "192.168.50.7", "staticIpv4Netmask" to "255.255.0.0", "staticIpv6" to "fd00::2",
            "ipv4IncludedRoutes" to "10.1.0.0/16\nbad\n10.2.0.0/40\n10.3.0.1/16\n",
            "ipv4ExcludedRoutes" to "192.168.0.0/16\nnope", "ipv6ExcludedRoutes" to "fd00:1::/32",
            "dnsServers" to "1.1.1.1, 9.9.9.9",
        ))
        val tun = tuns().last()
        assertEquals(1280, tun.mtu)
        assertEquals(listOf("192.168.50.7/16", "fd00::2/64"), tun.addresses)
        assertEquals(listOf("10.1.0.0/16", "::/0"), tun.routes)
        // "nope" is dropped. The IPv6 route is compared through IpPrefix.toString so that its
        // formatting matches.
        assertEquals(listOf("192.168.0.0/16", IpPrefix("fd00:1::/32").toString()), tun.excludedRoutes)
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), tun.dnsServers)

        host.call("connect", args("password" to "wrong", "staticIpv4" to "192.168.50.7",
            "staticIpv4Netmask" to "255.0.255.0", "defaultRoute" to false, "ipv6IncludedRoutes" to "fd00::/8"))
        assertEquals(listOf("192.168.50.7/24"), tuns().last().addresses)
        // With defaultRoute false neither default route is added, and only fd00::/8 remains.
        assertEquals(listOf("fd00::/8"), tuns().last().routes)
    }
}
