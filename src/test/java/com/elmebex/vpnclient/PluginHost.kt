/*
 * Tests drive VpnPlugin through one host each: attach() connects the plugin, whose channel
 * handlers land in handlers, and subscribes both event channels; call() sends a method call and
 * pumps runUntil() until the reply arrives. runUntil() is the only place that feeds started
 * intents to service and answers started activities, so both happen only while a call or wait is
 * running. Messages the plugin sends are kept per channel in events, guarded by its lock, which
 * events() also takes to return a copy.
 */
package com.elmebex.vpnclient

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

/**
 * Plays the host's part for VpnPlugin: the Flutter engine with its Dart side (a messenger of its
 * own, listening on both event channels) and the Android OS (binds the service, delivers started
 * intents and activity results, runs the main looper in step with the wall clock).
 */
class PluginHost(
    private val onEvent: (String, Any?) -> Unit = { _, _ -> },
) : BinaryMessenger, ActivityPluginBinding {
    val app = RuntimeEnvironment.getApplication()
    val plugin = VpnPlugin()
    val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    val events = HashMap<String, MutableList<Any?>>()
    val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    var service: SoftetherVpnService? = null
    var userAnswer = Activity.RESULT_OK
    val activityRequests = ArrayList<Int>()
    private var activity: Activity? = null
    private val binding = FlutterPlugin.FlutterPluginBinding(app, this)

    override fun send(channel: String, message: Any?, callback: BinaryMessenger.BinaryReply?) {
        // onEvent is called outside the lock, so a slow listener never holds up events().
        synchronized(events) { events.getOrPut(channel) { ArrayList() }.add(message) }
        onEvent(channel, message)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun getActivity(): Activity? = activity

    override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        resultListeners.add(listener)
    }

    /** Makes the service the plugin binds to: the real SoftetherVpnService unless a binder is given. */
    fun bindService(binder: IBinder? = null) {
        // Without a binder, the real service is built and created, kept in service so runUntil can
        // feed it started intents, and its onBind result is what gets bound.
        val bound = binder ?: Robolectric.buildService(SoftetherVpnService::class.java).create().get()
            .also { service = it }.onBind(Intent())
        // From here on Robolectric hands this binder to a bindService call for the service's
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SoftetherVpnService::class.java), bound)
    }

    fun attach(withActivity: Boolean = true) {
        plugin.onAttachedToEngine(binding)
        if (withActivity) {
            activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            plugin.onAttachedToActivity(this)
        }
        // Sends listen to each event channel as a Dart subscriber would; the empty reply lambda
        // drops the answer.
        for (channel in listOf(EVENTS, STATS)) handlers[channel]?.onMessage(MethodCall("listen", null)) {}
    }

    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Calls a method as Dart does and runs the host until it is answered: [result], [code, message, details] or null. */
    fun call(method: String, arguments: Any? = null, timeoutMs: Long = 40_000): Any? {
        // A private sentinel compared by identity, so a null answer still counts as a reply.
        var reply: Any? = NO_REPLY
        handlers.getValue(METHODS).onMessage(MethodCall(method, arguments)) { reply = it }
        runUntil(timeoutMs) { reply !== NO_REPLY }
        check(reply !== NO_REPLY) { "$method was not answered" }
        return reply
    }

    /** Runs the main looper on the wall clock, delivering started service intents, until done() or the timeout. */
    fun runUntil(timeoutMs: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Each pass advances the main looper 10 ms of fake time, then sleeps 10 ms of real
            // time so work on other threads can progress; the timeout is measured on the wall
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            // Drains every queued started-service intent into onStartCommand, each with start id
            // 1, until the queue is empty.
            service?.let { while (true) it.onStartCommand(shadowOf(app).nextStartedService ?: break, 0, 1) }
            // The user answers each activity the plugin starts for a result; RESULT_OK grants VPN consent.
            activity?.let { shadowOf(it).nextStartedActivityForResult }?.let { started ->
                activityRequests.add(started.requestCode)
                // Clearing the prepare result makes later VpnService.prepare calls report consent
                // already granted, so the plugin won't prompt again.
                if (userAnswer == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
                resultListeners.forEach { it.onActivityResult(started.requestCode, userAnswer, null) }
            }
            if (done()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(STEP_MS)
        }
    }

    fun events(channel: String): List<Any?> = synchronized(events) { events[channel]?.toList() ?: emptyList() }

    companion object {
        const val METHODS = "com.elmebex.vpn/vpn"
        const val EVENTS = "com.elmebex.vpn/vpn_events"
        const val STATS = "com.elmebex.vpn/vpn_stats"
        private const val STEP_MS = 10L
        private val NO_REPLY = Any()
    }
}
