/*
 * Handles every service message on the given looper, one at a time in the order they arrive.
 * Connect and register add the sender's replyTo to pluginMessengers, the list that broadcasts
 * reach. Queries answer the sender through service.reply with a reply code and a filled Bundle.
 * Any other code goes to Handler's default handleMessage, which does nothing.
 */
package com.elmebex.vpnclient

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_CONNECT
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_DISCONNECT
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_GET_ASSIGNED_IP
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_GET_ASSIGNED_MASK
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_GET_STATE
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_GET_STATS
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_REGISTER
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_REPLY_IP
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_REPLY_MASK
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_REPLY_STATE
import com.elmebex.vpnclient.SoftetherVpnService.Companion.MSG_REPLY_STATS

/**
 * The Handler behind the service's Messenger: runs the plugin's commands and answers its queries
 * through the service's reply.
 */
internal class IpcHandler(private val service: SoftetherVpnService, looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        when (msg.what) {
            MSG_CONNECT -> {
                // The connect's sender hears that connect's events.
                register(msg)
                // Registration has already run, so a connect without a config still subscribes its
                // sender to later events, but it starts no connection.
                service.handleConnect(msg.data.getString("config") ?: return)
            }
            MSG_DISCONNECT -> service.handleDisconnect()
            MSG_REGISTER -> register(msg)
            MSG_GET_STATE -> service.reply(msg, MSG_REPLY_STATE) { putInt("state", service.currentState) }
            MSG_GET_STATS -> service.reply(msg, MSG_REPLY_STATS) { putStats(service) }
            MSG_GET_ASSIGNED_IP -> service.reply(msg, MSG_REPLY_IP) { putString("ip", service.currentAssignedIp) }
            MSG_GET_ASSIGNED_MASK -> service.reply(msg, MSG_REPLY_MASK) { putInt("mask", service.currentAssignedMask) }
            else -> super.handleMessage(msg)
        }
    }

    private fun register(msg: Message) {
        // A message without replyTo registers nothing; addIfAbsent keeps repeated connects from
        // one sender from adding it twice.
        msg.replyTo?.let { service.pluginMessengers.addIfAbsent(it) }
    }
}
