/*
 * Connects Flutter's method and event channels to a VPN service that runs in a separate :vpn
 * process, talking to it over bound-service Messenger IPC. Flutter calls arrive in onMethodCall.
 * Connect and status requests park their Result in pending slots, which are later answered by
 * handleServiceMessage, by a mainHandler timeout, or by a call that supersedes them. Service
 * replies and events reach replyHandler on the main looper, update the cached state, IPs and
 * counters, and are pushed to Flutter through two event sinks. The service is bound lazily by
 * ensureServiceBound, and onServiceConnected sends any connect or state request that was waiting
 * for the bind.
 */
package com.elmebex.vpnclient

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Acts as method-call handler, status stream handler and activity-result listener. The stats
 * stream uses its own anonymous handler, created in onAttachedToEngine.
 */
class VpnPlugin : ActivityAware, FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler, PluginRegistry.ActivityResultListener {
    companion object {
        private const val TAG = "VpnPlugin"
        /**
         * Request code for the system VPN consent activity; onActivityResult claims only results
         * that carry this code.
         */
        private const val VPN_REQUEST_CODE = 24601

        // Messenger IPC protocol
        const val MSG_CONNECT = 1
        const val MSG_DISCONNECT = 2
        const val MSG_GET_STATE = 3
        const val MSG_GET_STATS = 4
        const val MSG_GET_ASSIGNED_IP = 5
        const val MSG_REGISTER = 7

        /**
         * Codes 100 to 103 are events handled by handleServiceMessage whenever they arrive, not
         * only in answer to a request.
         */
        const val MSG_EVENT_STATE_CHANGED = 100
        const val MSG_EVENT_STATS_UPDATED = 101
        const val MSG_EVENT_DISCONNECTED = 102
        const val MSG_EVENT_ERROR = 103

        /**
         * Codes 200 to 202 answer a query, and each reply resolves the matching pending Result if
         * one is held.
         */
        const val MSG_REPLY_STATE = 200
        const val MSG_REPLY_STATS = 201
        const val MSG_REPLY_IP = 202
    }

    private var channel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var statsEventChannel: EventChannel? = null
    /**
     * Status stream sink, set by onListen and cleared by onCancel. Every emitter returns early
     * while it is null, so events sent with no listener are dropped, not queued.
     */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Sink for the stats channel, managed by the anonymous stream handler; emitStatsEvent drops
     * updates while it is null.
     */
    @Volatile
    private var statsEventSink: EventChannel.EventSink? = null
    /**
     * Host activity, needed for VpnService.prepare and for the consent dialog. While it is null,
     * getStatus and requestPermission take their no-activity paths.
     */
    private var activity: Activity? = null
    /**
     * Application context from the engine binding. While it is null, ensureServiceBound reports
     * failure and no bind is attempted.
     */
    private var appContext: Context? = null

    // Messenger-based service binding
    private var serviceMessenger: Messenger? = null
    /**
     * True only from onServiceConnected until a disconnect, null binding, binding death or
     * unbindService. ensureServiceBound treats the service as ready only when this flag and
     * serviceMessenger are both set.
     */
    private var serviceBound = false
    /** Set when bindService accepts the bind, so unbindService releases it even if never connected. */
    private var bindRequested = false

    // Pending Flutter results awaiting service replies.
    private var pendingPermissionResult: Result? = null
    private var pendingStateResult: Result? = null
    private var pendingStatsResult: Result? = null
    private var pendingIpResult: Result? = null
    /**
     * Timeout for pendingStateResult. requestStateFromService removes the old one before posting a
     * new one, so at most one is queued.
     */
    private var pendingStatusTimeout: Runnable? = null
    /**
     * Last known state name, starting at disconnected. It is the fallback answer whenever the
     * service cannot be asked or does not reply in time.
     */
    @Volatile
    private var cachedState = "disconnected"
    @Volatile
    private var cachedAssignedIp = ""
    @Volatile
    private var cachedAssignedGatewayIp = ""
    /**
     * Counters decoded from the service's stats blob by updateCacheAndEmit. getStats reports them
     * without IPC, so they are only as fresh as the last stats message.
     */
    @Volatile
    private var cachedBytesSent: Long = 0L
    @Volatile
    private var cachedBytesReceived: Long = 0L
    @Volatile
    private var cachedPacketsSent: Long = 0L
    @Volatile
    private var cachedPacketsReceived: Long = 0L
    @Volatile
    private var cachedConnectTimeMs: Long = 0L
    @Volatile
    private var cachedReconnectCount = 0

    /**
     * Bound to the main looper, so service messages run on the same thread as Flutter method calls
     * and the mainHandler timeouts. This lets the pending slots be read and cleared without
     * locking.
     */
    private val replyHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) { handleServiceMessage(msg) }
    }
    /**
     * Passed as replyTo on outgoing requests so the service's answers come back to replyHandler.
     */
    private val replyMessenger = Messenger(replyHandler)

    /**
     * Config held until the bind completes; onServiceConnected sends MSG_CONNECT only while this
     * is non-null.
     */
    private var pendingConnectConfig: String? = null
    private var pendingConnectResult: Result? = null
    /**
     * At most one connect timeout is queued. Every path that replaces or resolves the pending
     * connect removes the old Runnable first, and the Runnable re-checks pendingConnectResult so a
     * late run does nothing.
     */
    private var pendingConnectTimeout: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The pending connect is answered by whichever comes first: state 6 or 7, MSG_EVENT_ERROR,
     * MSG_EVENT_DISCONNECTED, disconnect(), a later connect, a send failure or the timeout. Each
     * of those paths clears config, result and timeout together, or a later connect takes them over.
     */
    private fun connect(args: Map<String, Any?>, result: Result) {
        // Serialized before binding, so the same JSON is used whether it is sent now or held for
        // onServiceConnected.
        val config = buildConfigJson(args)

        // Also true when bindService was only accepted. The messenger may still be null, which the
        // branch below handles.
        if (!ensureServiceBound()) {
            result.error("SERVICE_BIND_FAILED", "Could not bind to VpnService", null)
            return
        }

        // A connect still waiting is answered here; both branches below take its slots over.
        pendingConnectResult?.error("CANCELLED", "Connect superseded by a new connect", null)
        val msgr = serviceMessenger
        if (msgr == null) {
            // Bind was started but onServiceConnected hasn't fired yet.
            // Hold the result + config until it does, with a timeout so
            // a bind that never completes doesn't hang the Flutter side
            // indefinitely. onServiceConnected sends MSG_CONNECT on pick-up.
            pendingConnectConfig = config
            pendingConnectResult = result
            // The 5 s limit covers only the wait for the bind. onServiceConnected removes this
            // Runnable and posts a fresh 30 s one once MSG_CONNECT is sent.
            pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
            pendingConnectTimeout = Runnable {
                // Check if this timeout is still current (not cleared by success/cancel)
                if (pendingConnectResult != null) {
                    pendingConnectResult?.error("CONNECT_TIMEOUT", "Timed out waiting for VpnService (:vpn)", null)
                    pendingConnectConfig = null
                    pendingConnectResult = null
                    pendingConnectTimeout = null
                }
            }
            mainHandler.postDelayed(pendingConnectTimeout!!, 5000L)
            return
        }

        // Hold the Flutter result until the connection reaches a terminal
        // state (connected, error, disconnected) or a timeout fires.
        pendingConnectConfig = config
        pendingConnectResult = result
        // Without this removal, the superseded connect's Runnable would still fire. Because it
        // only checks that some result is pending, it would fail the new connect early.
        pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingConnectTimeout = Runnable {
            if (pendingConnectResult != null) {
                pendingConnectResult?.error("CONNECT_TIMEOUT", "Timed out waiting for VpnService response", null)
                pendingConnectConfig = null
                pendingConnectResult = null
                pendingConnectTimeout = null
            }
        }
        // Counted from the send: a connect sent at t=0 that never reaches state 6 or 7 fails with
        // CONNECT_TIMEOUT at t=30 s.
        mainHandler.postDelayed(pendingConnectTimeout!!, 30000L)

        try {
            val msg = Message.obtain(null, MSG_CONNECT)
            val data = Bundle()
            data.putString("config", config)
            msg.data = data
            msg.replyTo = replyMessenger
            msgr.send(msg)
            // Result left pending — resolved via
            // MSG_EVENT_STATE_CHANGED (state >= 6).
        } catch (e: Exception) {
            // The timeout is removed before the slots are cleared so it cannot fire later. result
            // is the parameter just stored in the slot, so the caller still gets SEND_FAILED.
            pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
            pendingConnectConfig = null
            pendingConnectResult = null
            pendingConnectTimeout = null
            Log.e(TAG, "Failed to send connect: ${e.message}")
            result.error("SEND_FAILED", "Failed to send connect: ${e.message}", null)
        }
    }

    /**
     * Answers every pending connect and query with CANCELLED, asks the service to disconnect, and
     * reports success at once without waiting for the service to confirm.
     */
    private fun disconnect(result: Result) {
        // Cancel any pending connect and its timeout
        pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingConnectTimeout = null
        if (pendingConnectResult != null) {
            pendingConnectResult?.error("CANCELLED", "Connect cancelled by disconnect", null)
            pendingConnectConfig = null
            pendingConnectResult = null
        }

        // Cancel pending queries
        pendingStateResult?.error("CANCELLED", "Query cancelled by disconnect", null)
        pendingStateResult = null
        pendingStatsResult?.error("CANCELLED", "Query cancelled by disconnect", null)
        pendingStatsResult = null
        pendingIpResult?.error("CANCELLED", "Query cancelled by disconnect", null)
        pendingIpResult = null

        try {
            // With no messenger held, the disconnect message is skipped, but the local state below
            // still becomes disconnected.
            serviceMessenger?.send(Message.obtain(null, MSG_DISCONNECT))
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send disconnect: ${e.message}")
        }

        // cachedState is set before sendEvent so that the stage added by emitStateEvent matches
        // the status, both disconnected.
        cachedState = "disconnected"
        sendEvent("disconnected")
        result.success(null)
    }

    /**
     * Send the tunnel status string to Flutter.
     */
    private fun sendStatusEvent(status: String, errorMessage: String? = null) {
        // Unlike emitStateEvent, this payload carries no stage or IP fields. Only the
        // MSG_EVENT_ERROR handler calls it, so that is the one path that sends errorMessage to
        // Flutter.
        val sink = eventSink ?: return
        val payload = mutableMapOf<String, Any?>("status" to status)
        if (errorMessage != null) payload["errorMessage"] = errorMessage
        try {
            sink.success(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Event sink error: ${e.message}")
        }
    }

    /**
     * Backslashes are replaced first; doing them later would double the backslashes added for
     * quotes and control characters. Example: the input a"b\c becomes a\"b\\c.
     */
    private fun escapeJson(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")

    /**
     * Answers from the cached counters without contacting the service. After
     * MSG_EVENT_DISCONNECTED the byte and packet counts read 0.
     */
    private fun getStats(result: Result) {
        result.success(
            mapOf(
                "bytesSent" to cachedBytesSent,
                "bytesReceived" to cachedBytesReceived,
                "packetsSent" to cachedPacketsSent,
                "packetsReceived" to cachedPacketsReceived,
                "connectTimeMs" to cachedConnectTimeMs,
                "reconnectCount" to cachedReconnectCount,
                "assignedIp" to cachedAssignedIp,
                "gatewayIp" to cachedAssignedGatewayIp,
            )
        )
    }

    /**
     * Query current VPN state. Asks :vpn via Messenger when this app's VPN
     * is authorized; otherwise reports the cached state.
     */
    private fun getStatus(result: Result) {
        // Compute current system view for debug logging.
        val activity = activity
        // vpnActive is only logged; the branches below repeat the transport check for their own
        // decision.
        val vpnActive = activity != null && isVpnTransportActive(activity)
        Log.i(TAG, "getStatus: activity=$activity cachedState=$cachedState vpnActive=$vpnActive")

        if (activity != null) {
            val transportActive = isVpnTransportActive(activity)
            // prepare returns null when this app already holds VPN consent, so a null intent means
            // the service may own the active VPN.
            val prepareIntent = VpnService.prepare(activity)
            Log.i(TAG, "getStatus: transportActive=$transportActive prepare=$prepareIntent")
            if (transportActive && prepareIntent == null) {
                // Verify :vpn is actually alive — if it was killed,
                // the transport may be stale.
                Log.i(TAG, "Stale VPN detected — verifying :vpn process is alive via IPC")
                requestStateFromService(result)
                return
            }
            if (prepareIntent == null) {
                // Authorized but no VPN transport visible — :vpn is the
                // source of truth here.
                Log.i(TAG, "getStatus: authorized but transport not visible — querying :vpn via IPC")
                requestStateFromService(result)
                return
            }
            // A non-null intent means this app lacks consent, so the service is not asked and the
            // cache answers.
            Log.i(TAG, "getStatus: not our VPN — reporting cachedState=${cachedState}")
            result.success(cachedState)
            return
        }

        // No activity — return cached state only if we already know
        // we're connected (fast path for common case).
        if (cachedState == "connected") {
            Log.i(TAG, "getStatus: no activity, cachedState=connected — fast path")
            result.success("connected")
            return
        }
        // A stale cache could lie if :vpn was killed; ask :vpn via IPC.
        Log.i(TAG, "getStatus: no activity, cachedState=$cachedState — binding to :vpn via IPC")
        requestStateFromService(result)
    }

    /**
     * Bind to :vpn and request the authoritative state. Hooks up
     * MSG_REPLY_STATE with a timeout fallback so the UI can't hang.
     */
    private fun requestStateFromService(result: Result) {
        // Cancel any previous request whose timeout hasn't fired yet
        pendingStatusTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingStatusTimeout = null
        // If a previous request is still in-flight with a different
        // result, reply with whatever we have so it doesn't block
        pendingStateResult?.success(cachedState)
        // Only one state query is held at a time; the earlier caller was just answered with
        // cachedState.
        pendingStateResult = result
        // Try to bind to :vpn if not already bound
        if (!ensureServiceBound()) {
            // The slot is cleared before answering so that a later MSG_REPLY_STATE cannot answer
            // this result a second time.
            pendingStateResult = null
            // Binding failed — answer with the cached state right away.
            Log.w(TAG, "requestState: ensureServiceBound failed — cachedState=$cachedState")
            result.success(cachedState)
            return
        }
        // If serviceMessenger is already available, send the request
        // immediately. If not yet bound (bindService was just called),
        // onServiceConnected will send MSG_GET_STATE.
        val msgr = serviceMessenger
        if (msgr != null) {
            Log.i(TAG, "requestState: sending MSG_GET_STATE to :vpn")
            try {
                val msg = Message.obtain(null, MSG_GET_STATE)
                msg.replyTo = replyMessenger
                msgr.send(msg)
            } catch (e: Exception) {
                // A failed send leaves the result pending; the timeout posted below still answers
                // it with cachedState.
                Log.w(TAG, "requestState: IPC send failed: ${e.message}")
            }
        } else {
            Log.i(TAG, "requestState: messenger null — onServiceConnected will send MSG_GET_STATE")
        }
        // Give :vpn 10s to reply before falling back to the cached state.
        pendingStatusTimeout = Runnable {
            // Fires 10 s after the request: a query at t=0 with no MSG_REPLY_STATE gets
            // cachedState at t=10 s. If the reply came first, the slot is null and nothing is
            // sent.
            if (pendingStateResult != null) {
                Log.w(TAG, "requestState timeout (10s) — cachedState=$cachedState")
                pendingStateResult?.success(cachedState)
                pendingStateResult = null
            }
            pendingStatusTimeout = null
        }
        mainHandler.postDelayed(pendingStatusTimeout!!, 10000L)
    }

    /**
     * Check if the currently active network is a VPN transport.
     */
    private fun isVpnTransportActive(context: Context): Boolean {
        // Looks only at the system's active network. A missing service, network or capabilities
        // object counts as no VPN.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val activeNetwork = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }

    /**
     * Runs on the main looper through replyHandler. Messages whose what code matches no branch
     * fall through the when and are ignored.
     */
    private fun handleServiceMessage(msg: Message) {
        when (msg.what) {
            MSG_EVENT_STATE_CHANGED -> {
                // A missing state key reads as 0, which stateToName turns into disconnected.
                val stateInt = msg.data.getInt("state", 0)
                cachedState = stateToName(stateInt)
                // IPs are updated only when present, so a state change without them keeps the
                // previous addresses for the event below.
                msg.data.getString("assignedIp")?.let { cachedAssignedIp = it }
                msg.data.getString("gatewayIp")?.let { cachedAssignedGatewayIp = it }
                // Always forward the state change to Flutter, even
                // when there's no pending connect.
                sendEvent(cachedState)
                // Resolve a pending connect only once state 6 (connected)
                // or 7 (reconnecting) is reached; intermediate states must not
                // resolve it.
                if (pendingConnectResult != null && stateInt in 6..7) {
                    // disconnecting and errorState leave the connect to the MSG_EVENT_ERROR or
                    // MSG_EVENT_DISCONNECTED that follows, or to the timeout.
                    pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
                    // Fires for connected or reconnecting only. For example, states 1 to 5
                    // arriving in order leave the result pending until 6 arrives.
                    pendingConnectResult?.success(true)
                    pendingConnectConfig = null
                    pendingConnectResult = null
                    pendingConnectTimeout = null
                }
            }
            MSG_EVENT_STATS_UPDATED -> {
                // IP fields are applied before decoding so that the stats event emitted by
                // updateCacheAndEmit carries them.
                val statsBytes = msg.data.getByteArray("stats")
                msg.data.getString("assignedIp")?.let { cachedAssignedIp = it }
                msg.data.getString("gatewayIp")?.let { cachedAssignedGatewayIp = it }
                Log.i(TAG, "MSG_EVENT_STATS_UPDATED: statsBytes=${statsBytes?.size ?: -1} tx=$cachedBytesSent rx=$cachedBytesReceived")
                updateCacheAndEmit(statsBytes)
            }
            MSG_EVENT_DISCONNECTED -> {
                cachedState = "disconnected"
                // Clear cached stats so getStats() doesn't return
                // stale values from the last session.
                cachedAssignedIp = ""
                // Only the assigned IP and the four traffic counters are reset; gateway IP,
                // connect time and reconnect count keep their values.
                cachedBytesSent = 0L
                cachedBytesReceived = 0L
                cachedPacketsSent = 0L
                cachedPacketsReceived = 0L
                // Sent after the reset, so the event's assignedIp is null because emitStateEvent
                // turns empty strings into null.
                sendEvent("disconnected")
                if (pendingConnectResult != null) {
                    pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
                    pendingConnectResult?.error("DISCONNECTED", "Service disconnected during connect", null)
                    pendingConnectConfig = null
                    pendingConnectResult = null
                    pendingConnectTimeout = null
                }
            }
            MSG_EVENT_ERROR -> {
                // cachedState becomes error, which stateNameForStage maps to the stage errorState
                // in later state events.
                val errMsg = msg.data.getString("message") ?: "Unknown error"
                cachedState = "error"
                sendStatusEvent("error", errMsg)
                if (pendingConnectResult != null) {
                    pendingConnectTimeout?.let { mainHandler.removeCallbacks(it) }
                    // The service's message text, or Unknown error when it is absent, becomes the
                    // message of CONNECT_FAILED.
                    pendingConnectResult?.error("CONNECT_FAILED", errMsg, null)
                    pendingConnectConfig = null
                    pendingConnectResult = null
                    pendingConnectTimeout = null
                }
            }
            MSG_REPLY_STATE -> {
                val stateInt = msg.data.getInt("state", 0)
                val stateName = stateToName(stateInt)
                Log.i(TAG, "MSG_REPLY_STATE: raw=$stateInt -> stateName=$stateName (had pending=${pendingStateResult != null})")
                cachedState = stateName
                // Answers a query held by requestStateFromService. A reply to the MSG_GET_STATE
                // sent on bind, with no query held, only updates the cache.
                pendingStateResult?.success(stateName)
                pendingStateResult = null
                // Only send a state event on "connected".
                if (stateInt == 6) {
                    sendEvent(cachedState)
                }
            }
            MSG_REPLY_STATS -> {
                val statsBytes = msg.data.getByteArray("stats")
                msg.data.getString("assignedIp")?.let { cachedAssignedIp = it }
                msg.data.getString("gatewayIp")?.let { cachedAssignedGatewayIp = it }
                Log.i(TAG, "MSG_REPLY_STATS: statsBytes=${statsBytes?.size ?: -1} tx=$cachedBytesSent rx=$cachedBytesReceived")
                updateCacheAndEmit(statsBytes)
                // A held stats query is answered with true, not with the stats; the values reach
                // Flutter through the stats stream and getStats.
                pendingStatsResult?.success(true)
                pendingStatsResult = null
            }
            MSG_REPLY_IP -> {
                // Unlike the other handlers, a missing ip key here clears the cached IP to an
                // empty string.
                cachedAssignedIp = msg.data.getString("ip") ?: ""
                pendingIpResult?.success(cachedAssignedIp)
                pendingIpResult = null
            }
        }
    }

    private fun updateCacheAndEmit(statsBytes: ByteArray?) {
        // A null blob, as from a message without a stats key, changes nothing and emits no event.
        if (statsBytes == null) return
        try {
            // Read in order, little-endian: five 8-byte longs (bytes sent, bytes received, packets
            // sent, packets received, connect time in ms), then a 4-byte int reconnect count, 44
            // bytes in all.
            val buf = ByteBuffer.wrap(statsBytes).order(ByteOrder.LITTLE_ENDIAN)
            val sent = buf.long
            val recv = buf.long
            val pktSent = buf.long
            val pktRecv = buf.long
            val connectMs = buf.long
            val reconnects = buf.int
            // All fields are read before any is stored. A blob shorter than 44 bytes throws
            // BufferUnderflowException during the reads and leaves every cached counter untouched;
            // bytes past 44 are ignored.
            cachedBytesSent = sent
            cachedBytesReceived = recv
            cachedPacketsSent = pktSent
            cachedPacketsReceived = pktRecv
            cachedConnectTimeMs = connectMs
            cachedReconnectCount = reconnects
            emitStatsEvent()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode stats: ${e.message}")
        }
    }

    /**
     * Send a full state event to Flutter via eventSink.
     */
    private fun sendEvent(status: String) {
        // Always sends the cached assigned IP, whatever the caller is reporting.
        emitStateEvent(status, cachedAssignedIp)
    }

    // ── Shared event emitters ──────────────────────────────────────
    private fun emitStateEvent(status: String, assignedIp: String?) {
        val sink = eventSink ?: return
        val payload = mutableMapOf<String, Any?>(
            "status" to status,
            "assignedIp" to assignedIp?.takeIf { it.isNotEmpty() },
            "gatewayIp" to cachedAssignedGatewayIp.takeIf { it.isNotEmpty() },
        )
        // The stage comes from cachedState, not from the status argument, so callers update
        // cachedState before emitting to keep the two in agreement.
        stateNameForStage(cachedState)?.let { payload["stage"] = it }
        try { sink.success(payload) }
        catch (e: Exception) { Log.w(TAG, "Event sink error: ${e.message}") }
    }

    private fun emitStatsEvent() {
        val sink = statsEventSink ?: return
        // Carries the same counters as getStats, but empty IP strings become null here, while
        // getStats passes them as empty strings.
        val payload = mapOf(
            "bytesSent" to cachedBytesSent,
            "bytesReceived" to cachedBytesReceived,
            "packetsSent" to cachedPacketsSent,
            "packetsReceived" to cachedPacketsReceived,
            "connectTimeMs" to cachedConnectTimeMs,
            "reconnectCount" to cachedReconnectCount,
            "assignedIp" to cachedAssignedIp.takeIf { it.isNotEmpty() },
            "gatewayIp" to cachedAssignedGatewayIp.takeIf { it.isNotEmpty() },
        )
        try { sink.success(payload) }
        catch (e: Exception) { Log.w(TAG, "Stats event sink error: ${e.message}") }
    }

    // Catches uncaught exceptions in this process and writes a
    // crash file to the cache directory before delegating to the
    // previous default handler.
    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun setupCrashHandler() {
        // The handler already in place is captured first, so the new handler can pass every crash
        // on to it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Avoid stacking multiple handlers — only install if we
        // are not already the current default.
        if (defaultHandler?.javaClass?.name?.contains("VpnPlugin") == true) return
        // Writes the file synchronously on the crashing thread, then delegates. If there was no
        // previous handler, nothing runs after the file is written, and a null appContext skips
        // the file.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            val ctx = appContext
            if (ctx != null) {
                try {
                    val crashDir = java.io.File(ctx.cacheDir, "vpn_crashes")
                    crashDir.mkdirs()
                    // One file per crash, named crash_ followed by the wall-clock millis and .log,
                    // under the cache directory.
                    val f = java.io.File(crashDir, "crash_${System.currentTimeMillis()}.log")
                    java.io.FileWriter(f).use { w ->
                        w.write("Thread: ${thread.name}\n")
                        w.write("Exception: ${throwable.javaClass.name}: ${throwable.message}\n")
                        for (frame in throwable.stackTrace) {
                            w.write("\tat $frame\n")
                        }
                    }
                } catch (e: Exception) {
                    // Ignored — the crash is still passed on to the
                    // default handler below.
                }
            }
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine")
        // The application context is used for binding and startService because it is not tied to
        // an activity's lifecycle.
        appContext = binding.applicationContext
        setupCrashHandler()
        // If channel setup throws, the error is logged and the plugin stays attached with
        // whichever channels were created before the throw.
        try {
            channel = MethodChannel(binding.binaryMessenger, "com.elmebex.vpn/vpn")
            channel?.setMethodCallHandler(this)

            eventChannel = EventChannel(binding.binaryMessenger, "com.elmebex.vpn/vpn_events")
            eventChannel?.setStreamHandler(this)

            // The stats stream needs its own handler because this class's onListen and onCancel
            // already serve the status stream.
            statsEventChannel = EventChannel(binding.binaryMessenger, "com.elmebex.vpn/vpn_stats")
            statsEventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) { statsEventSink = events }
                override fun onCancel(arguments: Any?) { statsEventSink = null }
            })
        } catch (e: Throwable) {
            Log.e(TAG, "onAttachedToEngine failed: ${e.message}", e)
        }

        // The VPN service is not bound here; ensureServiceBound()
        // binds on demand from the method calls that need it.
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Releases the binding only when bindRequested is set; see unbindService.
        unbindService()
        channel?.setMethodCallHandler(null)
        channel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        statsEventChannel?.setStreamHandler(null)
        statsEventChannel = null
        statsEventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        try {
            activity = binding.activity
            // Registering the listener routes the consent dialog's outcome to onActivityResult.
            binding.addActivityResultListener(this)
        } catch (e: Throwable) {
            Log.e(TAG, "onAttachedToActivity failed: ${e.message}", e)
        }
    }

    override fun onDetachedFromActivity() { activity = null }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        try {
            activity = binding.activity
            binding.addActivityResultListener(this)
        } catch (e: Throwable) {
            Log.e(TAG, "onReattachedToActivityForConfigChanges failed: ${e.message}", e)
        }
    }
    override fun onDetachedFromActivityForConfigChanges() { activity = null }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { eventSink = events }
    override fun onCancel(arguments: Any?) { eventSink = null }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val args = call.arguments
        when (call.method) {
            "startTunnel", "connect" -> {
                // The cast checks only that the arguments form a Map; keys and values are not
                // validated here. A null or non-map argument yields INVALID_ARGS.
                val serviceArgs = args as? Map<String, Any?>
                if (serviceArgs == null) {
                    result.error("INVALID_ARGS", "Missing arguments", null)
                } else {
                    connect(serviceArgs, result)
                }
            }
            "reconfigureTunnel" -> {
                val serviceArgs = args as? Map<String, Any?>
                if (serviceArgs == null) {
                    result.error("INVALID_ARGS", "Missing arguments", null)
                } else {
                    reconfigureTunnel(serviceArgs, result)
                }
            }
            "disconnect", "stopTunnel" -> disconnect(result)
            "getStats" -> getStats(result)
            "getStatus" -> getStatus(result)
            "requestPermission" -> requestPermission(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Ask the service to reconfigure the TUN device with a new IP address.
     */
    private fun reconfigureTunnel(args: Map<String, Any?>, result: Result) {
        try {
            // ip and prefix are required, while mtu falls back to 1400. Numbers of any type are
            // accepted and converted with toInt; for example, a Long 24 becomes Int 24.
            val ip = args["ip"] as? String
            if (ip == null) { result.error("INVALID_ARGS", "ip required", null); return }
            val prefix = (args["prefix"] as? Number)?.toInt()
            if (prefix == null) { result.error("INVALID_ARGS", "prefix required", null); return }
            val mtu = (args["mtu"] as? Number)?.toInt() ?: 1400

            // Sent as a started-service intent with action RECONFIGURE rather than over the
            // Messenger, so it does not depend on the bind.
            val intent = Intent(appContext, SoftetherVpnService::class.java)
            intent.action = "RECONFIGURE"
            intent.putExtra("ip", ip)
            intent.putExtra("prefix", prefix)
            intent.putExtra("mtu", mtu)
            appContext?.startService(intent)
            // true means the intent was handed to startService; the outcome of the reconfiguration
            // is not reported back here.
            result.success(true)
        } catch (e: Exception) {
            Log.w(TAG, "reconfigureTunnel failed: ${e.message}")
            // Failures reach Flutter as false rather than as an error.
            result.success(false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning true claims the result so other listeners skip it; any other request code is
        // left to them.
        if (requestCode == VPN_REQUEST_CODE) {
            // Only RESULT_OK counts as granted, so cancelling the dialog yields false.
            pendingPermissionResult?.success(resultCode == Activity.RESULT_OK)
            pendingPermissionResult = null
            return true
        }
        return false
    }

    private fun requestPermission(result: Result) {
        val act = activity
        if (act == null) { result.error("NO_ACTIVITY", "No activity context", null); return }
        // prepare returns an intent only when consent is still needed. A null intent means consent
        // is already granted, and the call is answered at once with true.
        val intent = VpnService.prepare(act)
        if (intent != null) {
            pendingPermissionResult = result
            act.startActivityForResult(intent, VPN_REQUEST_CODE)
        } else {
            result.success(true)
        }
    }

    private fun ensureServiceBound(): Boolean {
        // Ready only once connected. A bind that was accepted but has not connected yet makes this
        // call bindService again.
        if (serviceBound && serviceMessenger != null) return true
        val ctx = appContext ?: return false
        return try {
            // BIND_AUTO_CREATE starts the service if it is not running. The returned boolean says
            // the system accepted the bind request, not that the connection is up.
            ctx.bindService(
                Intent(ctx, SoftetherVpnService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
            ).also { if (it) bindRequested = true }
        } catch (e: Throwable) {
            Log.e(TAG, "bindService failed: ${e.message}", e)
            false
        }
    }

    private fun unbindService() {
        // Guarded because unbindService throws IllegalArgumentException for a connection that was
        // never bound.
        if (bindRequested) {
            try { appContext?.unbindService(serviceConnection) } catch (e: Exception) {
                Log.w(TAG, "unbindService failed: ${e.message}")
            }
            // All three fields are reset together so the next ensureServiceBound binds afresh.
            serviceBound = false
            bindRequested = false
            serviceMessenger = null
        }
    }

    /**
     * On each connection it sends any held connect first, then registers replyMessenger, then asks
     * for the current state.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            serviceMessenger = Messenger(binder)
            serviceBound = true
            Log.i(TAG, "Bound to VpnService (:vpn)")

            // Non-null only when connect ran before the bind completed.
            if (pendingConnectConfig != null) {
                // Capture the pending connect state before sending so the
                // failure path can report to the original result.
                val config = pendingConnectConfig!!
                val result = pendingConnectResult
                val timeout = pendingConnectTimeout
                try {
                    val msg = Message.obtain(null, MSG_CONNECT)
                    val data = Bundle()
                    data.putString("config", config)
                    msg.data = data
                    msg.replyTo = replyMessenger
                    serviceMessenger?.send(msg)
                    // Result stays pending for the STATE_CHANGED
                    // callback to resolve.
                    timeout?.let { mainHandler.removeCallbacks(it) }
                    // The 5 s bind-wait timeout captured above is replaced by a 30 s connect
                    // timeout counted from this send.
                    val newTimeout = Runnable {
                        if (pendingConnectResult != null) {
                            pendingConnectResult?.error("CONNECT_TIMEOUT", "VPN connection timed out after 30s", null)
                            pendingConnectConfig = null
                            pendingConnectResult = null
                            pendingConnectTimeout = null
                        }
                    }
                    pendingConnectTimeout = newTimeout
                    mainHandler.postDelayed(newTimeout, 30000L)
                } catch (e: Exception) {
                    // The captured timeout is removed and the captured result gets SEND_FAILED;
                    // then all three slots are cleared together.
                    timeout?.let { mainHandler.removeCallbacks(it) }
                    result?.error("SEND_FAILED", "Failed to send pending connect: ${e.message}", null)
                    pendingConnectConfig = null
                    pendingConnectResult = null
                    pendingConnectTimeout = null
                }
            }

            // Sent on every onServiceConnected, so a service that is bound again is handed
            // replyMessenger again.
            try {
                val msg = Message.obtain(null, MSG_REGISTER)
                msg.replyTo = replyMessenger
                serviceMessenger?.send(msg)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to register messenger: ${e.message}")
            }

            try {
                // The MSG_REPLY_STATE this triggers answers a query held by
                // requestStateFromService, and refreshes cachedState even when no query is held.
                val msg = Message.obtain(null, MSG_GET_STATE)
                msg.replyTo = replyMessenger
                serviceMessenger?.send(msg)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to request state on bind: ${e.message}")
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Drop the proxy so the next call re-binds.
            serviceMessenger = null
            // bindRequested stays true, so unbindService can still release the binding. The next
            // ensureServiceBound sees serviceBound false and calls bindService.
            serviceBound = false
            Log.w(TAG, "VpnService disconnected")
        }

        override fun onNullBinding(name: ComponentName) {
            // No messenger is created here, so serviceMessenger stays null and senders take their
            // pending or skip paths.
            serviceBound = false
        }

        // The remote process hosting the bound binder has died;
        // drop the proxy so the next call re-binds.
        override fun onBindingDied(name: ComponentName) {
            serviceMessenger = null
            serviceBound = false
        }
    }

    /**
     * Numeric states from the service. Any value outside 0 to 9, for example 12, is reported as
     * disconnected, the same as 0.
     */
    private fun stateToName(state: Int): String = when (state) {
        0 -> "disconnected"
        1 -> "connectingTcp"
        2 -> "sslHandshake"
        3 -> "authenticating"
        4 -> "establishingSession"
        5 -> "configuringAdapter"
        6 -> "connected"
        7 -> "reconnecting"
        8 -> "disconnecting"
        9 -> "errorState"
        else -> "disconnected"
    }

    // Maps a state name to the stage reported alongside state
    // events. Returns null for unknown names.
    private fun stateNameForStage(stateName: String): String? = when (stateName) {
        "connectingTcp"         -> "connectingTcp"
        "sslHandshake"          -> "sslHandshake"
        "authenticating"        -> "authenticating"
        "establishingSession"   -> "establishingSession"
        "configuringAdapter"    -> "configuringAdapter"
        "connected"             -> "connected"
        "reconnecting"          -> "reconnecting"
        "error", "errorState"   -> "errorState"
        "disconnecting"         -> "disconnecting"
        "disconnected"          -> "disconnected"
        else                    -> null
    }

    /**
     * half gives 2 connections; full and any other string give 1.
     */
    private fun modeToConnections(mode: String): Int = when (mode) {
        "full" -> 1
        "half" -> 2
        else -> 1
    }

    /**
     * Only the exact string half yields true. Together with modeToConnections, half gives
     * maxConnections 2 and halfConnection true, and full gives 1 and false.
     */
    private fun modeToHalfConnection(mode: String): Boolean = when (mode) {
        "half" -> true
        else -> false
    }

    // Builds the JSON config string sent to :vpn via Messenger.
    private fun buildConfigJson(args: Map<String, Any?>): String {
        val sb = StringBuilder()
        sb.append("{")
        fun put(key: String, value: Any?) {
            // A comma goes before every pair except the first, which is detected by the buffer
            // holding only the opening brace. Example: putting address then port yields
            // {"address":"h","port":443}. Keys are written without escaping.
            if (sb.length > 1) sb.append(",")
            sb.append("\"$key\":")
            // Strings are escaped and quoted, numbers and booleans are written bare, and any other
            // type, such as a list, is written as a quoted toString.
            when (value) {
                is String -> sb.append("\"${escapeJson(value)}\"")
                is Number -> sb.append(value)
                is Boolean -> sb.append(value)
                // null writes the JSON literal, so the connection and proxy keys appear even when
                // Flutter omitted them.
                null -> sb.append("null")
                else -> sb.append("\"${escapeJson(value.toString())}\"")
            }
        }
        // ── Connection ──
        put("address", args["serverAddress"])
        // hostname becomes an empty string when absent or null; the other connection keys pass
        // null through.
        put("hostname", args["serverHostname"] ?: "")
        put("port", args["serverPort"])
        put("hub", args["hubName"])
        put("username", args["username"])
        put("password", args["password"])
        put("authType", args["authType"])
        put("mtu", args["mtu"])
        put("useEncryption", args["useEncryption"])
        put("useCompression", args["useCompression"])
        put("verifyCertificate", args["verifyCertificate"])
        put("defaultRoute", args["defaultRoute"])
        put("autoReconnect", args["autoReconnect"])

        // ── Proxy ──
        put("proxyType", args["proxyType"])
        put("proxyServer", args["proxyServer"])
        put("proxyPort", args["proxyPort"])
        put("proxyUsername", args["proxyUsername"])
        put("proxyPassword", args["proxyPassword"])

        // ── IP ──
        put("ipVersion", args["ipVersion"])
        // From here on, keys are written only when present in args. String-typed keys turn a null
        // or non-string value into an empty string; for example, staticIpv4 sent as null becomes
        // "".
        if (args.containsKey("staticIpv4")) put("staticIpv4", args["staticIpv4"] as? String ?: "")
        if (args.containsKey("staticIpv4Netmask")) put("staticIpv4Netmask", args["staticIpv4Netmask"] as? String ?: "")
        if (args.containsKey("staticIpv4Gateway")) put("staticIpv4Gateway", args["staticIpv4Gateway"] as? String ?: "")
        if (args.containsKey("staticIpv6")) put("staticIpv6", args["staticIpv6"] as? String ?: "")
        // Numeric keys like this one are passed through as they are, including null.
        if (args.containsKey("staticIpv6Prefix")) put("staticIpv6Prefix", args["staticIpv6Prefix"])
        if (args.containsKey("staticIpv6Gateway")) put("staticIpv6Gateway", args["staticIpv6Gateway"] as? String ?: "")
        if (args.containsKey("dnsServers")) put("dnsServers", args["dnsServers"] as? String ?: "")

        // ── Client identity ──
        if (args.containsKey("clientStr")) put("clientStr", args["clientStr"] as? String ?: "")
        if (args.containsKey("clientVer")) put("clientVer", args["clientVer"])
        if (args.containsKey("clientBuild")) put("clientBuild", args["clientBuild"])
        if (args.containsKey("osName")) put("osName", args["osName"] as? String ?: "")
        if (args.containsKey("osVersion")) put("osVersion", args["osVersion"] as? String ?: "")
        if (args.containsKey("osTitle")) put("osTitle", args["osTitle"] as? String ?: "")

        // ── Connection behaviour ──
        if (args.containsKey("maxReconnectAttempts")) put("maxReconnectAttempts", args["maxReconnectAttempts"])
        if (args.containsKey("connectionMode")) {
            // A present but null connectionMode writes null for both derived keys; any non-null
            // value is converted with toString first.
            put("maxConnections", args["connectionMode"]?.let { modeToConnections(it.toString()) })
            put("halfConnection", args["connectionMode"]?.let { modeToHalfConnection(it.toString()) })
        }
        if (args.containsKey("qos")) put("qos", args["qos"])
        if (args.containsKey("udpAcceleration")) put("udpAcceleration", args["udpAcceleration"])

        // ── Timeouts ──
        if (args.containsKey("connectTimeoutMs")) put("connectTimeoutMs", args["connectTimeoutMs"])
        if (args.containsKey("readTimeoutMs")) put("readTimeoutMs", args["readTimeoutMs"])
        if (args.containsKey("keepaliveIntervalMs")) put("keepaliveIntervalMs", args["keepaliveIntervalMs"])

        // ── Routing ──
        if (args.containsKey("acceptPushedRoutes")) put("acceptPushedRoutes", args["acceptPushedRoutes"])
        if (args.containsKey("enableCustomRoutes")) put("enableCustomRoutes", args["enableCustomRoutes"])
        if (args.containsKey("ipv4IncludedRoutes")) put("ipv4IncludedRoutes", args["ipv4IncludedRoutes"] as? String ?: "")
        if (args.containsKey("ipv4ExcludedRoutes")) put("ipv4ExcludedRoutes", args["ipv4ExcludedRoutes"] as? String ?: "")
        if (args.containsKey("ipv6IncludedRoutes")) put("ipv6IncludedRoutes", args["ipv6IncludedRoutes"] as? String ?: "")
        if (args.containsKey("ipv6ExcludedRoutes")) put("ipv6ExcludedRoutes", args["ipv6ExcludedRoutes"] as? String ?: "")

        // ── Authentication ──
        // plainPassword is true when authType is 1, null when authType is absent.
        put("plainPassword", args["authType"]?.let { (it as? Int) == 1 })
        if (args.containsKey("certPem")) put("certPem", args["certPem"] as? String ?: "")
        if (args.containsKey("keyPem")) put("keyPem", args["keyPem"] as? String ?: "")

        // No trailing comma can occur, since commas are only written before a pair.
        sb.append("}")
        return sb.toString()
    }
}
