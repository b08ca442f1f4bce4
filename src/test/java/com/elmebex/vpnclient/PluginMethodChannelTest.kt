/*
 * The service end is a Messenger on the main looper: its handler keeps each message in received,
 * remembers the last replyTo in client so send() can push service events back, runs onConnect on
 * MSG_CONNECT and answers MSG_GET_STATE with serviceState unless that is null. setUp binds this
 * Messenger's binder before each test attaches a host, so the plugin talks to it rather than to
 * SoftetherVpnService. begin() starts a call without pumping, letting a test place events and
 * idle() steps, which move fake time only, before the reply.
 */
package com.elmebex.vpnclient

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_CONNECT
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_DISCONNECT
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_EVENT_DISCONNECTED
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_EVENT_ERROR
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_EVENT_STATE_CHANGED
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_EVENT_STATS_UPDATED
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_GET_STATE
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_REGISTER
import com.elmebex.vpnclient.VpnPlugin.Companion.MSG_REPLY_STATE
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** The plugin's jobs through its method channel, with a recording service on the other end of the Messenger. */
@RunWith(RobolectricTestRunner::class)
class PluginMethodChannelTest {
    private val host = PluginHost()
    private val received = ArrayList<Message>()
    private var serviceState: Int? = 0
    private var onConnect: () -> Unit = {}
    private var client: Messenger? = null
    /**
     * Messages are copied with Message.obtain because the looper recycles each one once the
     * handler returns; returning true marks it handled.
     */
    private val service = Messenger(Handler(Looper.getMainLooper()) { msg ->
        received.add(Message.obtain(msg))
        msg.replyTo?.let { client = it }
        when (msg.what) {
            MSG_CONNECT -> onConnect()
            // A null serviceState leaves the request unanswered, so tests can reach the plugin's
            // own wait limit.
            MSG_GET_STATE -> serviceState?.let { state -> send(MSG_REPLY_STATE) { putInt("state", state) } }
        }
        true
    })

    /**
     * Throws until some message has carried a replyTo.
     */
    private fun send(what: Int, data: Bundle.() -> Unit = {}) =
        client!!.send(Message.obtain(null, what).apply { this.data = Bundle().apply(data) })

    private fun idle(duration: Duration = Duration.ofMillis(50)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** Starts a call without running the host; the holder gets the reply envelope. */
    private fun begin(method: String, arguments: Any? = null): Array<Any?> {
        val reply = arrayOf<Any?>("pending")
        host.handlers.getValue(PluginHost.METHODS).onMessage(MethodCall(method, arguments)) { reply[0] = it }
        return reply
    }

    /**
     * Five little-endian longs and one int: 5 × 8 + 4 = 44 bytes, the size allocated, so exactly
     * five longs fit.
     */
    private fun stats(vararg longs: Long, reconnects: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply { longs.forEach { putLong(it) } }.putInt(reconnects).array()

    private val connectArgs = mapOf("serverAddress" to "vpn.test", "serverPort" to 443, "hubName" to "HUB",
        "username" to "u", "password" to "p")

    @Before
    fun setUp() {
        host.bindService(service.binder)
    }

    @Test
    fun attachRegistersTheChannelsAndDetachClearsThem() {
        host.attach()
        assertEquals(setOf(PluginHost.METHODS, PluginHost.EVENTS, PluginHost.STATS), host.handlers.keys)
        // An unknown method still gets a reply, null, so call() returns instead of timing out.
        assertNull(host.call("bogus"))
        host.detach()
        assertTrue(host.handlers.isEmpty())
    }

    @Test
    fun theCrashHandlerIsInstalledOnceWritesALogAndHandsOn() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = ArrayList<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn.add(e) }
        try {
            host.attach()
            // A second host attaching must not wrap the handler again: the crash is handed on once
            // and leaves exactly one log.
            PluginHost().attach()
            val boom = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), handedOn)
            val logs = File(host.app.cacheDir, "vpn_crashes").listFiles()!!
            assertEquals(1, logs.size)
            assertTrue(logs[0].name.matches(Regex("crash_\\d+\\.log")))
            assertTrue(logs[0].readText().contains("Exception: java.lang.IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun requestPermissionAsksForConsentOnlyWhenNeeded() {
        // Without an activity there is nothing to start a consent screen from, so the call fails
        // at once.
        PluginHost().apply { attach(withActivity = false) }.let {
            assertEquals(listOf("NO_ACTIVITY", "No activity context", null), it.call("requestPermission"))
        }
        host.attach()
        // A non-null prepare result means consent is still needed, so the plugin starts that
        // intent for a result and runUntil answers with userAnswer.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        host.userAnswer = android.app.Activity.RESULT_CANCELED
        assertEquals(listOf(false), host.call("requestPermission"))
        host.userAnswer = android.app.Activity.RESULT_OK
        // After the granting answer runUntil has cleared the prepare result, so the next call
        // needs no prompt and the count stays two; both prompts used the same request code.
        assertEquals(listOf(true), host.call("requestPermission"))
        assertEquals(listOf(24601, 24601), host.activityRequests)
        assertEquals(listOf(true), host.call("requestPermission"))
        assertEquals(2, host.activityRequests.size)
    }

    @Test
    fun connectSendsTheConfigAndIsAnsweredByTheServiceEvents() {
        host.attach()
        assertEquals(listOf("INVALID_ARGS", "Missing arguments", null), host.call("connect"))

        // The first connect waits for the bind; onServiceConnected sends it before registering.
        onConnect = { send(MSG_EVENT_STATE_CHANGED) { putInt("state", 3) } }
        // The password holds a backslash, a quote and a newline to test JSON escaping; a null
        // staticIpv4 and a numeric dnsServers must both come out as empty strings.
        val first = begin("connect", connectArgs + mapOf("password" to "C:\\a\"b\n", "authType" to 1,
            "connectionMode" to "half", "staticIpv4" to null, "dnsServers" to 5, "ipVersion" to listOf(4, 6)))
        idle()
        assertEquals(listOf(MSG_CONNECT, MSG_REGISTER, MSG_GET_STATE), received.map { it.what })
        // The onConnect reply, state 3, leaves the call pending; only state 6 answers it, with
        // true.
        assertEquals("pending", first[0])
        send(MSG_EVENT_STATE_CHANGED) { putInt("state", 6) }
        idle()
        assertEquals(listOf(true), first[0])

        // Keys come out in a fixed order starting address, hostname, port, hub; half mode gives
        // maxConnections 2 with halfConnection true, and plainPassword is true here.
        val config = received[0].data.getString("config")!!
        assertTrue(config.startsWith("{\"address\":\"vpn.test\",\"hostname\":\"\",\"port\":443,\"hub\":\"HUB\","))
        assertTrue(config.contains("\"password\":\"C:\\\\a\\\"b\\n\""))
        val json = JSONObject(config)
        assertTrue(json.isNull("proxyServer"))
        assertEquals("[4, 6]", json.getString("ipVersion"))
        assertEquals("", json.getString("staticIpv4"))
        assertEquals("", json.getString("dnsServers"))
        assertFalse(json.has("staticIpv6"))
        assertEquals(2, json.getInt("maxConnections"))
        assertTrue(json.getBoolean("halfConnection"))
        assertTrue(json.getBoolean("plainPassword"))
        onConnect = { send(MSG_EVENT_STATE_CHANGED) { putInt("state", 6) } }
        // call() pumps until the reply; the let then reads the config from the newest connect
        // message, where another mode gives one connection, no half connection and no
        // plainPassword.
        val plain = JSONObject(host.call("connect", connectArgs + ("connectionMode" to "other")).let {
            received.last { it.what == MSG_CONNECT }.data.getString("config")
        })
        assertEquals(1, plain.getInt("maxConnections"))
        assertFalse(plain.getBoolean("halfConnection"))
        assertTrue(plain.isNull("plainPassword"))

        // Each way a connect can end badly: a service error becomes CONNECT_FAILED with its
        // message, a disconnect during connect fails it, and 31 seconds of fake time with no
        // answer time it out.
        val answers = listOf<Pair<() -> Unit, List<Any?>>>(
            { send(MSG_EVENT_ERROR) { putString("message", "Connect failed (code=4)"); putInt("code", 4) } } to
                listOf("CONNECT_FAILED", "Connect failed (code=4)", null),
            { send(MSG_EVENT_DISCONNECTED) } to listOf("DISCONNECTED", "Service disconnected during connect", null),
            { idle(Duration.ofSeconds(31)) } to listOf("CONNECT_TIMEOUT", "Timed out waiting for VpnService response", null),
        )
        // The service stays silent on connect so only each answer decides the outcome.
        onConnect = {}
        for ((answer, expected) in answers) {
            val reply = begin("connect", connectArgs)
            answer()
            idle()
            assertEquals(expected, reply[0])
        }

        // disconnecting and errorState leave a connect to the event that follows; a later connect answers it
        val superseded = begin("connect", connectArgs)
        for (state in 8..9) send(MSG_EVENT_STATE_CHANGED) { putInt("state", state) }
        idle()
        assertEquals("pending", superseded[0])
        // Starting a new connect cancels the pending one at once, before any pumping.
        val cancelled = begin("connect", connectArgs)
        assertEquals(listOf("CANCELLED", "Connect superseded by a new connect", null), superseded[0])
        // disconnect cancels the remaining connect, sends MSG_DISCONNECT and emits a disconnected
        // stage on the events channel.
        assertEquals(listOf(null), host.call("disconnect"))
        assertEquals(listOf("CANCELLED", "Connect cancelled by disconnect", null), cancelled[0])
        assertEquals(MSG_DISCONNECT, received.last().what)
        assertEquals("disconnected", (host.events(PluginHost.EVENTS).last() as Map<*, *>)["stage"])
    }

    @Test
    fun serviceEventsReachTheEventStreamsAndTheCache() {
        host.attach()
        // Consent is granted, and the getStatus call pumps until answered, which leaves the
        // service side a client to send events to.
        ShadowVpnService.setPrepareResult(null)
        host.call("getStatus")
        send(MSG_EVENT_STATE_CHANGED) { putInt("state", 3); putString("assignedIp", "10.1.1.2") }
        send(MSG_EVENT_STATE_CHANGED) { putInt("state", 9) }
        send(MSG_EVENT_STATE_CHANGED) { putInt("state", 42) }
        send(MSG_EVENT_ERROR) { putString("message", "boom") }
        idle()
        // assignedIp from the first event is kept by later state events; unknown state 42 maps to
        // disconnected, and an error event has its own shape.
        assertEquals(listOf(
            mapOf("status" to "authenticating", "assignedIp" to "10.1.1.2", "gatewayIp" to null, "stage" to "authenticating"),
            mapOf("status" to "errorState", "assignedIp" to "10.1.1.2", "gatewayIp" to null, "stage" to "errorState"),
            mapOf("status" to "disconnected", "assignedIp" to "10.1.1.2", "gatewayIp" to null, "stage" to "disconnected"),
            mapOf("status" to "error", "errorMessage" to "boom"),
        ), host.events(PluginHost.EVENTS))

        send(MSG_EVENT_STATS_UPDATED) {
            // Decoded as bytesSent, bytesReceived, packetsSent, packetsReceived, connectTimeMs and
            // reconnectCount, with the cached assignedIp and the given gatewayIp added.
            putByteArray("stats", stats(100, 200, 3, 4, 1234, reconnects = 2)); putString("gatewayIp", "10.1.1.1")
        }
        idle()
        val decoded = mapOf("bytesSent" to 100L, "bytesReceived" to 200L, "packetsSent" to 3L, "packetsReceived" to 4L,
            "connectTimeMs" to 1234L, "reconnectCount" to 2, "assignedIp" to "10.1.1.2", "gatewayIp" to "10.1.1.1")
        assertEquals(listOf(decoded), host.events(PluginHost.STATS))
        // 43 bytes is one short of the 44 a stats record needs, so nothing is emitted and the
        // cache keeps the last good stats.
        send(MSG_EVENT_STATS_UPDATED) { putByteArray("stats", ByteArray(43)) }
        idle()
        assertEquals(listOf(decoded), host.events(PluginHost.STATS))
        assertEquals(listOf(decoded), host.call("getStats"))

        // After a disconnect the counters and assignedIp are reset while connectTimeMs,
        // reconnectCount and gatewayIp stay as cached.
        send(MSG_EVENT_DISCONNECTED)
        idle()
        assertEquals(listOf(decoded + mapOf("bytesSent" to 0L, "bytesReceived" to 0L, "packetsSent" to 0L,
            "packetsReceived" to 0L, "assignedIp" to "")), host.call("getStats"))
    }

    @Test
    fun getStatusAsksTheServiceOnlyWhenItCanKnowMore() {
        val noActivity = PluginHost().apply { attach(withActivity = false) }
        serviceState = 6
        // With no activity the service is asked; the second call must answer from the cached state
        // without another MSG_GET_STATE.
        assertEquals(listOf("connected"), noActivity.call("getStatus"))
        serviceState = 0
        val asked = received.count { it.what == MSG_GET_STATE }
        assertEquals(listOf("connected"), noActivity.call("getStatus"))
        assertEquals(asked, received.count { it.what == MSG_GET_STATE })

        host.attach()
        // While consent is still needed the answer is disconnected without asking the service.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals(listOf("disconnected"), host.call("getStatus"))
        assertEquals(asked, received.count { it.what == MSG_GET_STATE })
        ShadowVpnService.setPrepareResult(null)
        serviceState = 4
        assertEquals(listOf("establishingSession"), host.call("getStatus"))
        serviceState = null
        // The service stays silent; after 9 seconds of fake time the call still waits, and by 11
        // it is answered with the last known state.
        val silent = begin("getStatus")
        idle(Duration.ofSeconds(9))
        assertEquals("pending", silent[0])
        idle(Duration.ofSeconds(2))
        assertEquals(listOf("establishingSession"), silent[0])
    }

    @Test
    fun reconfigureTunnelStartsTheServiceWithIpPrefixAndMtu() {
        host.attach()
        assertEquals(listOf("INVALID_ARGS", "ip required", null), host.call("reconfigureTunnel", mapOf("prefix" to 24)))
        assertEquals(listOf("INVALID_ARGS", "prefix required", null), host.call("reconfigureTunnel", mapOf("ip" to "10.0.0.9")))
        // prefix may arrive as a double, 24.0, and is passed on as the int 24; the mtu extra is
        // 1400 though none was given.
        assertEquals(listOf(true), host.call("reconfigureTunnel", mapOf("ip" to "10.0.0.9", "prefix" to 24.0)))
        val intent = shadowOf(host.app).nextStartedService
        assertEquals(SoftetherVpnService::class.java.name, intent.component!!.className)
        assertEquals("RECONFIGURE", intent.action)
        assertEquals("10.0.0.9", intent.getStringExtra("ip"))
        assertEquals(24, intent.getIntExtra("prefix", 0))
        assertEquals(1400, intent.getIntExtra("mtu", 0))
    }
}
