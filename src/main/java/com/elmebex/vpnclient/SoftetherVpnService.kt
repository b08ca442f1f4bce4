package com.elmebex.vpnclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

import org.json.JSONObject

/**
 * VPN service that hands the tunnel to the native SoftEther client.
 * The Kotlin side handles the TUN lifecycle, the foreground notification and plugin IPC.
 * dataLoopRunning flag: true only after nativeConnect() succeeds.
 */
class SoftetherVpnService : VpnService() {

    /**
     * Set by the data-loop thread and read by the main thread, the state poller and the DHCP
     * monitor, hence volatile. Gates currentState and reconfigureTunnel.
     */
    @kotlin.jvm.Volatile
    internal var dataLoopRunning = false
    /**
     * 0 means no native session. Written by the data-loop thread and cleared from the main thread.
     */
    @kotlin.jvm.Volatile
    private var nativeHandle = 0L
    private var dataLoopThread: Thread? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var isForeground = false

    // Plugin connects via bindService — gets messenger
    private val ipcHandler = IpcHandler(this, Looper.getMainLooper())
    private val messenger = Messenger(ipcHandler)
    internal val pluginMessengers = CopyOnWriteArrayList<Messenger>()

    /** Sends an event to every registered plugin messenger, dropping the dead ones. */
    internal fun broadcastEvent(eventType: Int, payloadBuilder: (Bundle.() -> Unit)? = null) {
        // Each recipient gets its own Message, because a Message cannot be sent twice. Any send
        // failure marks that messenger dead, and dead ones are removed after the loop.
        val dead = ArrayList<Messenger>()
        for (m in pluginMessengers) {
            try {
                val msg = Message.obtain(null, eventType)
                if (payloadBuilder != null) {
                    val data = Bundle().apply { payloadBuilder() }
                    msg.data = data
                }
                m.send(msg)
            } catch (e: Exception) {
                Log.w(TAG, "Plugin messenger dead, removing")
                dead.add(m)
            }
        }
        if (dead.isNotEmpty()) {
            pluginMessengers.removeAll(dead)
        }
    }

    internal fun reply(msg: Message, eventType: Int, payloadBuilder: (Bundle.() -> Unit)? = null) {
        // Without replyTo nothing is sent. A failed reply is only logged, and the messenger stays
        // registered.
        val replyTo = msg.replyTo ?: return
        try {
            val response = Message.obtain(null, eventType)
            if (payloadBuilder != null) {
                val data = Bundle().apply { payloadBuilder() }
                response.data = data
            }
            replyTo.send(response)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send reply: ${e.message}")
        }
    }

    /**
     * Each getter reads nativeHandle once into it, so a concurrent reset to 0 between the check
     * and the native call cannot pass 0 to native code.
     */
    internal val currentAssignedIp: String? get() = nativeHandle.let {
        if (it != 0L) nativeGetAssignedIp(it) else null
    }

    internal val currentAssignedMask: Int get() = nativeHandle.let {
        if (it != 0L) nativeGetAssignedMask(it) else 0
    }

    internal val currentGatewayIp: String? get() = nativeHandle.let {
        if (it != 0L) nativeGetGatewayIp(it) else null
    }

    internal val currentState: Int get() = nativeHandle.let {
        // Only query native state while the data loop is running;
        // otherwise report 0 without touching the native handle.
        if (it != 0L && dataLoopRunning) nativeGetState(it) else 0
    }

    internal val currentStats: ByteArray?
        get() = nativeHandle.let { if (it != 0L) nativeGetStats(it) else null }

    internal val statsHandler = Handler(Looper.getMainLooper())
    private val statsBroadcaster = StatsBroadcaster(this)

    companion object {
        private const val TAG = "SoftetherVpnService"
        private const val CHANNEL_ID = "softether_vpn_channel"
        private const val NOTIFICATION_ID = 1
        const val STATE_CONNECTED = 6

        private external fun nativeRegisterNatives()

        // Plugin → service commands
        const val MSG_CONNECT = 1
        const val MSG_DISCONNECT = 2
        const val MSG_GET_STATE = 3
        const val MSG_GET_STATS = 4
        const val MSG_GET_ASSIGNED_IP = 5
        const val MSG_GET_ASSIGNED_MASK = 6
        const val MSG_REGISTER = 7

        // Service → plugin unsolicited events
        const val MSG_EVENT_STATE_CHANGED = 100
        const val MSG_EVENT_STATS_UPDATED = 101
        const val MSG_EVENT_DISCONNECTED = 102
        const val MSG_EVENT_ERROR = 103

        // Service → plugin replies
        const val MSG_REPLY_STATE = 200
        const val MSG_REPLY_STATS = 201
        const val MSG_REPLY_IP = 202
        const val MSG_REPLY_MASK = 203

        // The runtime runs this once, before any external function is called. Both libraries must
        // be loaded before nativeRegisterNatives runs.
        init {
            System.loadLibrary("softether")
            System.loadLibrary("softether_jni")
            nativeRegisterNatives()
        }

        // ── Native methods ──
        external fun nativeConnect(handle: Long): Int
        external fun nativeCreate(config: String): Long
        external fun nativeDestroy(handle: Long)
        external fun nativeGetAssignedDns1(handle: Long): Int
        external fun nativeGetAssignedDns2(handle: Long): Int
        external fun nativeGetAssignedIp(handle: Long): String?
        external fun nativeGetAssignedMask(handle: Long): Int
        external fun nativeGetGatewayIp(handle: Long): String?
        external fun nativeGetState(handle: Long): Int
        external fun nativeGetStats(handle: Long): ByteArray?
        external fun nativeInitProtect(service: SoftetherVpnService)
        external fun nativeReplaceTunFd(handle: Long, newFd: Int): Int
        external fun nativeRequestStop(handle: Long)
        external fun nativeRunDataLoop(handle: Long): Int
        external fun nativeSetTunnelFd(handle: Long, tunDevice: Int)

        private fun ipToString(addr: Int): String? {
            if (addr == 0) return null
            return "${(addr shr 24) and 0xFF}.${(addr shr 16) and 0xFF}.${(addr shr 8) and 0xFF}.${addr and 0xFF}"
        }
    }

    // ── Service lifecycle ──

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "VPN service created (process: :vpn)")

    }

    override fun onBind(intent: Intent?): IBinder? {
        return if (intent?.action == VpnService.SERVICE_INTERFACE) {
            // System VPN intent — let VpnService.onBind handle it.
            super.onBind(intent)
        } else {
            messenger.binder
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // RECONFIGURE: rebuild tunnel with new IP/MTU
            "RECONFIGURE" -> {
                // An intent without an "ip" extra is ignored. Missing prefix and mtu extras
                // default to 16 and 1400.
                val ip = intent.getStringExtra("ip") ?: return START_STICKY
                reconfigureTunnel(
                    ip = ip,
                    prefix = intent.getIntExtra("prefix", 16),
                    mtu = intent.getIntExtra("mtu", 1400)
                )
            }
            "STOP" -> {
                handleDisconnect()
                // NOT_STICKY keeps the system from restarting the service after an explicit stop.
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handleDisconnect()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.i(TAG, "VPN revoked by system")
        handleDisconnect()
    }

    // ── TUN setup ──

    private fun createTun(config: String): Int {
        try {
            val json = JSONObject(config)
            val mtu = json.optInt("mtu", 1400)

            val builder = Builder()
                .setSession("ElmeBex")
                .setMtu(mtu)
                .setBlocking(true)

            // IPv4 address
            val staticIpv4 = if (json.isNull("staticIpv4")) "" else json.optString("staticIpv4", "")
            val staticMask = if (json.isNull("staticIpv4Netmask")) "" else json.optString("staticIpv4Netmask", "")
            if (staticIpv4.isNotEmpty() && staticMask.isNotEmpty()) {
                builder.addAddress(staticIpv4, prefixLengthFromNetmask(staticMask))
            } else {
                // DHCP mode — use placeholder; the DHCP monitor reconfigures the TUN later
                builder.addAddress("10.0.0.2", 24)
            }

            // IPv4 routes — explicit CIDR list takes precedence; otherwise the
            // default route is added when defaultRoute is enabled.
            val ipv4Routes = json.optString("ipv4IncludedRoutes", "")
            // Entries are separated by newlines and each needs a "/prefix". A malformed entry is
            // logged and skipped, so the tunnel is still built.
            if (ipv4Routes.isNotEmpty()) {
                for (cidr in ipv4Routes.split("\n")) {
                    val clean = cidr.trim()
                    if (clean.isEmpty()) continue
                    parseCidr(clean)?.let { (address, prefix) ->
                        try {
                            builder.addRoute(address, prefix)
                        } catch (e: Exception) {
                            Log.w(TAG, "Skipping invalid IPv4 included route '$clean': ${e.message}")
                        }
                    } ?: Log.w(TAG, "Skipping invalid IPv4 included route: '$clean'")
                }
            } else if (json.optBoolean("defaultRoute", true)) {
                builder.addRoute("0.0.0.0", 0)
            }

            // IPv6: if no explicit routes and defaultRoute is enabled,
            // route all IPv6 traffic through the tunnel.
            val ipv6Routes = json.optString("ipv6IncludedRoutes", "")
            // The IPv6 default route depends only on the IPv6 list. A non-empty IPv4 list does not
            // suppress it.
            if (ipv6Routes.isEmpty() && json.optBoolean("defaultRoute", true)) {
                builder.addRoute("::", 0)
            }
            // else: explicit routes are handled below

            // IPv4 excluded routes (require API 33+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Excluded routes need API 33. On older versions a non-empty list is logged and
                // ignored.
                json.optString("ipv4ExcludedRoutes", "")
                    .split("\n")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { cidr ->
                        cidrToIpPrefix(cidr)?.let { prefix ->
                            builder.excludeRoute(prefix)
                        }
                    }
            } else {
                json.optString("ipv4ExcludedRoutes", "").takeIf { it.isNotEmpty() }?.let {
                    Log.w(TAG, "Route exclusion requires API 33+; skipping IPv4 excluded routes")
                }
            }

            // IPv6 included routes
            if (ipv6Routes.isNotEmpty()) {
                for (cidr in ipv6Routes.split("\n")) {
                    val clean = cidr.trim()
                    if (clean.isEmpty()) continue
                    parseCidr(clean)?.let { (address, prefix) ->
                        try {
                            builder.addRoute(address, prefix)
                        } catch (e: Exception) {
                            Log.w(TAG, "Skipping invalid IPv6 included route '$clean': ${e.message}")
                        }
                    } ?: Log.w(TAG, "Skipping invalid IPv6 included route: '$clean'")
                }
            }

            // IPv6 excluded routes (require API 33+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                json.optString("ipv6ExcludedRoutes", "")
                    .split("\n")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { cidr ->
                        cidrToIpPrefix(cidr)?.let { prefix ->
                            builder.excludeRoute(prefix)
                        }
                    }
            } else {
                json.optString("ipv6ExcludedRoutes", "").takeIf { it.isNotEmpty() }?.let {
                    Log.w(TAG, "IPv6 exclude requires API 33+; skipping")
                }
            }

            // DNS servers
            val dnsServers = json.optString("dnsServers", "")
            if (dnsServers.isNotEmpty()) {
                for (dns in dnsServers.split(",")) {
                    val clean = dns.trim()
                    if (clean.isNotEmpty()) builder.addDnsServer(clean)
                }
            } else {
                builder.addDnsServer("8.8.8.8")
                builder.addDnsServer("8.8.4.4")
            }

            // IPv6 tunnel address
            val staticIpv6 = json.optString("staticIpv6", "")
            if (staticIpv6.isNotEmpty()) {
                builder.addAddress(staticIpv6, json.optInt("staticIpv6Prefix", 64))
            }

            // Bind VPN to physical network
            try {
                val cm = getSystemService(ConnectivityManager::class.java)
                val physicalNetwork = cm.activeNetwork
                if (physicalNetwork != null) {
                    // If no network is active, the underlying networks are left unset.
                    builder.setUnderlyingNetworks(arrayOf(physicalNetwork))
                }
            } catch (_: Exception) {}

            // This app's own traffic is kept out of the tunnel. A failure here is ignored.
            try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

            // establish returns null when the app is not prepared or its VPN permission has been
            // revoked.
            tunInterface = builder.establish()
            val fd = tunInterface?.fd ?: run {
                Log.e(TAG, "Failed to establish VPN interface")
                return -1
            }

            Log.i(TAG, "TUN established, fd=$fd")
            // The service goes foreground only once a TUN fd exists. Every failure path returns -1
            // instead.
            startForegroundWithNotification()
            return fd
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create TUN: ${e.message}", e)
        }
        return -1
    }

    // ── Handle connect ──

    internal fun handleConnect(config: String) {
        val previousThread = dataLoopThread
        // A thread that is alive while dataLoopRunning is false is either still in nativeConnect
        // or finishing its cleanup after posting processPendingReconnect. It is stopped and joined
        // for up to 3 s, which blocks the caller. If it is still alive after that, the new connect
        // is refused rather than run alongside it.
        if (previousThread != null && previousThread.isAlive && !dataLoopRunning) {
            Log.w(TAG, "Previous data loop thread alive but not running — stopping old handle")
            if (nativeHandle != 0L) {
                nativeRequestStop(nativeHandle)
            }
            try {
                dataLoopThread?.join(3000L)
            } catch (_: InterruptedException) {}
            if (dataLoopThread?.isAlive == true) {
                Log.e(TAG, "Previous data loop thread still alive after timeout — refusing new connection")
                broadcastEvent(MSG_EVENT_ERROR) {
                    putString("message", "Previous connection still shutting down")
                    putInt("code", -1)
                }
                return
            }
            dataLoopThread = null
        }
        // Only one session may run. The config is parked here and started by
        // processPendingReconnect once the current data loop has exited or the 5 s forced cleanup
        // fires.
        if (dataLoopRunning) {
            Log.w(TAG, "Already connected — queuing reconnect after disconnect")
            pendingReconnectConfig = config
            handleDisconnect()
            return
        }
        pendingReconnectConfig = null
        val tunFd = createTun(config)
        if (tunFd < 0) {
            broadcastEvent(MSG_EVENT_ERROR) {
                putString("message", "Failed to create TUN interface")
                putInt("code", -1)
            }
            return
        }
        // nativeConnect and nativeRunDataLoop both block, so the session runs on its own thread.
        dataLoopThread = Thread({ runDataLoop(config, tunFd) }, "softether-data-loop").also { it.start() }
    }

    // ── Handle disconnect ──

    internal fun handleDisconnect() {
        // Ask the native side to stop — ends the data loop
        nativeHandle.let {
            if (it != 0L) {
                nativeRequestStop(it)
                nativeHandle = 0L
            }
        }
        // While the thread is alive, dataLoopRunning stays true. The thread's exit path clears it
        // and posts processPendingReconnect, so returning here skips the clear below.
        dataLoopThread?.let { thread ->
            if (thread.isAlive) {
                // Timeout fallback — if the thread hangs for 5s, force cleanup.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (dataLoopThread === thread && thread.isAlive) {
                        Log.w(TAG, "Data loop thread still alive after timeout, forcing cleanup")
                        dataLoopRunning = false
                        synchronized(this) { dataLoopThread = null }
                        processPendingReconnect()
                    }
                }, 5000L)
                return
            }
        }
        dataLoopRunning = false
    }

    // ── Native connect thread ──

    private fun runDataLoop(config: String, tunFd: Int) {
        // ── PHASE 1: CONFIGURE ──
        val handle = nativeCreate(config)
        // A handle of 0 means nativeCreate failed. The TUN made by handleConnect is torn down with
        // the service.
        if (handle == 0L) {
            Log.e(TAG, "nativeCreate failed")
            broadcastEvent(MSG_EVENT_ERROR) {
                putString("message", "Failed to create tunnel")
                putInt("code", -1)
            }
            stopPlatformVpn()
            return
        }
        nativeHandle = handle

        nativeInitProtect(this)
        nativeSetTunnelFd(handle, tunFd)

        // ── PHASE 2: CONNECT ──
        Log.i(TAG, "Connecting...")

        // Mutable flag for the state poller to stop when connect finishes.
        var statePollerRunning = true
        // State poller — sends only state_changed events while connecting.
        val stateThread = Thread({
            var lastState = -1
            while (statePollerRunning) {
                try {
                    val state = nativeGetState(handle)
                    // Only changed, positive states are broadcast. The loop also ends if
                    // nativeGetState throws.
                    if (state != lastState && state > 0) {
                        broadcastEvent(MSG_EVENT_STATE_CHANGED) { putInt("state", state) }
                        lastState = state
                    }
                    // Fast during connect, slow once connected
                    Thread.sleep(if (state < STATE_CONNECTED) 50L else 500L)
                } catch (_: Exception) {
                    break
                }
            }
        }, "state-poller")
        // Daemon, so a poller that is still sleeping does not keep the process alive.
        stateThread.isDaemon = true
        stateThread.start()

        // Blocking call until the session is established or fails
        val ret = nativeConnect(handle)
        // The poller is told to stop only after nativeConnect returns, whether it succeeded or
        // failed, and is waited for, so it is done with the handle before any destroy.
        statePollerRunning = false
        stateThread.interrupt()
        stateThread.join()

        if (ret != 0) {
            Log.e(TAG, "nativeConnect failed: $ret")
            broadcastEvent(MSG_EVENT_ERROR) {
                putString("message", "Connect failed (code=$ret)")
                putInt("code", ret)
                putInt("phase", 2)  // 2 = CONNECT phase
            }
            // The handle is cleared before nativeDestroy so the getters cannot use a destroyed
            // handle.
            nativeHandle = 0L
            nativeDestroy(handle)
            stopPlatformVpn()
            return
        }

        // This becomes true only after a successful connect. Before this point currentState
        // reports 0.
        dataLoopRunning = true

        startStatsBroadcast()

        // Monitor for DHCP assignment in a background thread.
        // Polls nativeGetAssignedIp up to 30s in 100ms intervals.
        val dhcpMonitor = Thread({
            var found = false
            var attempts = 0
            while (!found && attempts < 300 && dataLoopRunning) {
                val assignedIp = nativeGetAssignedIp(handle)
                if (!assignedIp.isNullOrEmpty() && assignedIp != "0.0.0.0") {
                    val assignedMask = nativeGetAssignedMask(handle)
                    // The prefix comes from the number of set bits, clamped to 8..30. For example,
                    // mask 0xFFFFFF00 gives 24, a mask of 0 gives 8, and 0xFFFFFFFF gives 30.
                    val prefix = Integer.bitCount(assignedMask).coerceIn(8, 30)
                    // DNS words of 0 become null and are dropped. If both are missing, the public
                    // fallback pair is used, as in createTun.
                    val dnsServers = listOfNotNull(
                        ipToString(nativeGetAssignedDns1(handle)),
                        ipToString(nativeGetAssignedDns2(handle))
                    ).ifEmpty { listOf("8.8.8.8", "8.8.4.4") }
                    Log.i(TAG, "DHCP assigned IP: $assignedIp/$prefix DNS: $dnsServers — reconfiguring TUN")
                    // The reconfiguration runs on the main looper. dataLoopRunning is checked
                    // again because a disconnect may land between the post and its execution.
                    ipcHandler.post {
                        if (!dataLoopRunning) return@post
                        reconfigureTunnel(assignedIp, prefix, 1400, dnsServers)
                        broadcastEvent(MSG_EVENT_STATE_CHANGED) { putInt("state", STATE_CONNECTED) }
                        Log.i(TAG, "Connected")
                    }
                    found = true
                }
                attempts++
                Thread.sleep(100)
            }
            if (!found) {
                Log.w(TAG, "DHCP monitor gave up after ${attempts * 100}ms")
                ipcHandler.post {
                    if (!dataLoopRunning) return@post
                    broadcastEvent(MSG_EVENT_STATE_CHANGED) { putInt("state", STATE_CONNECTED) }
                    Log.w(TAG, "Connected (no DHCP)")
                }
            }
        }, "dhcp-monitor").apply { start() }

        nativeRunDataLoop(handle)

        // ── Data loop exited — cleanup ──
        Log.i(TAG, "Data loop exited")

        // Stats are stopped, and the handle and flag cleared, before nativeDestroy, so that the
        // getters and the DHCP monitor (waited for) are done with the handle. If the forced cleanup
        // has already let a new session start, these belong to it and are left alone.
        val thread = Thread.currentThread()
        synchronized(this) {
            if (dataLoopThread === thread) {
                stopStatsBroadcast()
                nativeHandle = 0L
                dataLoopRunning = false
            }
        }
        dhcpMonitor.join()
        nativeDestroy(handle)

        // This either starts the queued config or stops the VPN and tells plugins it disconnected,
        // unless a newer session has taken the thread's place.
        ipcHandler.post { if (dataLoopThread === thread) processPendingReconnect() }
    }

    // ── CIDR helpers ──

    /// Parse a CIDR string like "0.0.0.0/0" into (address, prefix).
    /// Rejects a missing or non-numeric prefix and one out of range for the
    /// address family, so the caller can skip the entry cleanly.
    private fun parseCidr(cidr: String): Pair<String, Int>? {
        val parts = cidr.split("/")
        if (parts.size != 2) return null
        val address = parts[0].trim()
        val prefix = parts[1].trim().toIntOrNull() ?: return null
        val isV6 = address.indexOf(':') >= 0
        val maxPrefix = if (isV6) 128 else 32
        if (prefix < 0 || prefix > maxPrefix) return null
        return address to prefix
    }

    private fun prefixLengthFromNetmask(netmask: String): Int {
        val parts = netmask.split(".")
        if (parts.size != 4) {
            Log.w(TAG, "Invalid netmask '$netmask' — not a dotted-quad, falling back to /24")
            return 24
        }
        var value = 0
        for (p in parts) {
            val octet = p.trim().toIntOrNull()
            if (octet == null || octet !in 0..255) {
                Log.w(TAG, "Invalid netmask octet '$p' in '$netmask', falling back to /24")
                return 24
            }
            // Octets are packed high byte first. 255 in the top byte sets the sign bit, which the
            // comparison below expects.
            value = (value shl 8) or octet
        }
        val ones = Integer.bitCount(value)
        // Sanity-check contiguity: a well-formed /N netmask has N leading ones
        // followed by all zeros. Otherwise we fall back.
        val expected = if (ones == 0) 0
                       else if (ones == 32) -1
                       else ((-1L shl (32 - ones)).toInt())
        if (value != expected) {
            Log.w(TAG, "Non‑contiguous netmask '$netmask' ($ones bits), falling back to /24")
            return 24
        }
        return ones
    }

    /// Returns null if the CIDR can't be parsed, so the caller just skips it.
    /// Resolves the address with InetAddress before building the IpPrefix,
    /// so a bad user-supplied CIDR can't break the connect flow.
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun cidrToIpPrefix(cidr: String): IpPrefix? {
        return try {
            val (addr, prefix) = parseCidr(cidr) ?: return null
            val inet = InetAddress.getByName(addr)
            IpPrefix(inet, prefix)
        } catch (e: Exception) {
            Log.w(TAG, "Skipping invalid excluded route '$cidr': ${e.message}")
            null
        }
    }

    // ── Foreground notification ──

    private fun startForegroundWithNotification() {
        isForeground = true

        // Notification channels exist only from API 26. Creating the same channel id again is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "ElmeBex", NotificationManager.IMPORTANCE_LOW)
            channel.setShowBadge(false)
            val nm = getSystemService(NotificationManager::class.java)
            nm?.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .apply {
                setContentTitle("ElmeBex")
                setContentText("Connected")
                setSmallIcon(android.R.drawable.ic_lock_lock)
                setPriority(NotificationCompat.PRIORITY_LOW)
            }
            .build()
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT

        startForeground(NOTIFICATION_ID, notification)
    }

    // ── Stats broadcast loop ──

    private fun startStatsBroadcast() {
        // Removing the callback first keeps repeated starts from scheduling the broadcaster twice.
        // The first tick comes after 500 ms.
        statsHandler.removeCallbacks(statsBroadcaster)
        statsHandler.postDelayed(statsBroadcaster, 500)
    }

    private fun stopStatsBroadcast() {
        statsHandler.removeCallbacks(statsBroadcaster)
    }

    // ── Stop ──

    private fun stopPlatformVpn() {
        Log.i(TAG, "Stopping VPN tunnel")
        try { tunInterface?.close() } catch (e: Exception) {
            Log.w(TAG, "Error closing TUN: ${e.message}")
        }
        tunInterface = null
        // Also close any old fd still pending from a reconfigure.
        try { pendingOldFd?.close() } catch (e: Exception) {
            Log.w(TAG, "Error closing pending old TUN: ${e.message}")
        }
        pendingOldFd = null
        if (isForeground) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            isForeground = false
        }
        stopSelf()
    }

    /// Rebuilds the TUN interface with a new address, MTU and DNS servers and
    /// hot-swaps its fd into the running native session.
    fun reconfigureTunnel(
        ip: String,
        prefix: Int,
        mtu: Int,
        dns: List<String> = emptyList()
    ): Int {
        // Returns -1 when no session is running; otherwise it returns the new fd. Routes are
        // always the full IPv4 and IPv6 defaults, whatever lists were given to createTun.
        if (!dataLoopRunning || nativeHandle == 0L) {
            Log.e(TAG, "reconfigureTunnel called but VPN not running")
            return -1
        }

        try {
            val builder = Builder()
                .setSession("ElmeBex")
                .setMtu(mtu)
                .setBlocking(true)
                .addAddress(ip, prefix)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)

            // Apply DNS servers — DHCP or fallback.
            val servers = if (dns.isNotEmpty()) dns else listOf("8.8.8.8", "8.8.4.4")
            for (server in servers) {
                try { builder.addDnsServer(server) } catch (e: Exception) {
                    Log.w(TAG, "addDnsServer($server) failed: ${e.message}")
                }
            }

            try { builder.addDisallowedApplication(packageName) } catch (_: Exception) {}

            // Rebind to physical network
            val cm = getSystemService(ConnectivityManager::class.java)
            val physical = cm.activeNetwork
            if (physical != null) {
                builder.setUnderlyingNetworks(arrayOf(physical))
            }

            // If establish fails, the old TUN stays in place and stays in use.
            val newPfd = builder.establish() ?: run {
                Log.e(TAG, "reconfigureTunnel: establish returned null")
                return -1
            }
            val newFd = newPfd.fd

            // Swap Java-side references before closing the old fd.
            val oldPfd = tunInterface
            tunInterface = newPfd
            val oldFd = oldPfd?.fd ?: -1

            // Close an earlier pending fd that is not the one being replaced now.
            if (pendingOldFd != null && pendingOldFd != oldPfd) {
                try { pendingOldFd?.close() } catch (_: Exception) {}
            }
            pendingOldFd = oldPfd

            // Hot-swap the tunnel fd in the native session.
            val ret = nativeReplaceTunFd(nativeHandle, newFd)
            // A failed swap is only logged, and newFd is still returned.
            if (ret != 0) {
                Log.w(TAG, "nativeReplaceTunFd failed: $ret")
            }

            // Close the old TUN interface now that the native side has the new fd.
            if (oldFd >= 0) {
                try { oldPfd?.close() } catch (_: Exception) {}
                if (pendingOldFd == oldPfd) pendingOldFd = null  // prevent double-close in stopPlatformVpn
            }

            Log.i(TAG, "TUN reconfigured: ip=$ip/$prefix mtu=$mtu newFd=$newFd")
            return newFd
        } catch (e: Exception) {
            Log.e(TAG, "reconfigureTunnel failed: ${e.message}", e)
            return -1
        }
    }

    // Old TUN kept until nativeReplaceTunFd has switched to the new fd.
    private var pendingOldFd: ParcelFileDescriptor? = null

    @kotlin.jvm.Volatile
    private var pendingReconnectConfig: String? = null

    /// Processes a queued reconnect after the data loop thread has exited.
    /// Called from the data loop thread exit and the forced-cleanup timeout.
    private fun processPendingReconnect() {
        // The config is taken and cleared in one step so a queued reconnect runs at most once.
        val config = pendingReconnectConfig
        pendingReconnectConfig = null
        if (config != null) {
            Log.i(TAG, "Pending reconnect queued — tearing down native session")
            // Tear down the native session first.
            if (nativeHandle != 0L) {
                nativeRequestStop(nativeHandle)
                nativeDestroy(nativeHandle)
                nativeHandle = 0L
            }
            // Close the old TUN interface after native teardown
            try { tunInterface?.close() } catch (_: Exception) {}
            tunInterface = null
            // Then start the new connect with a new TUN
            handleConnect(config)
            return
        }
        // With nothing queued, this is a full stop: the TUN is closed, the foreground notification
        // removed and the service stopped.
        stopPlatformVpn()
        broadcastEvent(MSG_EVENT_DISCONNECTED)
    }

}
