/*
 * Runs a scripted session against the plugin and keeps everything in file order. A step with a
 * wait key only hands its milliseconds to host.runUntil; any other step is a method call whose
 * reply is printed. The reply printing follows the codec envelope: null for not implemented, one
 * element for a result, otherwise code and message of an error.
 */
package com.elmebex.vpnclient

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Hosts VpnPlugin as the Flutter engine and Android do (through PluginHost), prints every event on
 * both event channels, then performs the method calls of the JSON file named by -Dcalls, printing
 * each result or error. The plugin's and the service's log lines show what they really did.
 */
@RunWith(RobolectricTestRunner::class)
class VpnPluginExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val host = PluginHost { channel, event -> println("event ${channel.substringAfterLast('/')}: $event") }
        host.bindService()
        host.attach()
        // Without -Dcalls the script is read from example/calls.json relative to the working
        // directory; a missing file or malformed JSON throws before any call is made.
        val calls = JSONArray(File(System.getProperty("calls") ?: "example/calls.json").readText())
        for (i in 0 until calls.length()) {
            val step = calls.getJSONObject(i)
            // The continue makes a wait step only a pause, even if it also names a method.
            if (step.has("wait")) {
                println("wait ${step.getLong("wait")} ms")
                host.runUntil(step.getLong("wait"))
                continue
            }
            val method = step.getString("method")
            println("call $method ${step.opt("arguments") ?: ""}")
            // opt gives null when arguments is absent, so the call then carries no arguments.
            val reply = host.call(method, plain(step.opt("arguments")))
            println(when {
                reply == null -> "  -> not implemented"
                (reply as List<*>).size == 1 -> "  -> ${reply[0]}"
                else -> "  -> error ${reply[0]}: ${reply[1]}"
            })
        }
        // One last second lets events still pending from the final call be printed.
        host.runUntil(1_000)
    }

    /** JSON values as the Flutter codec hands them to a plugin: maps, lists, strings, numbers, booleans, null. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSONObject.NULL is mapped to Kotlin null so the plugin never sees the marker object; for
        // example {"a":[1,null]} becomes mapOf("a" to listOf(1, null)).
        JSONObject.NULL -> null
        else -> value
    }
}
