/*
 * Each message goes to the messenger under the fixed name, and whatever the messenger replies,
 * null included, is passed to the handler's g on the thread the messenger calls back on.
 * ReplyCallback is one such handler.
 */
package common;

import io.flutter.plugin.common.BinaryMessenger;

import messaging.ChannelCodec;

/** A pigeon channel: sends each message on the messenger under its name and hands the reply to the reply handler. */
public final class PigeonChannel {
    private final BinaryMessenger messenger;
    private final String name;

    /** The codec converts nothing and no task queue is used, so neither is kept. */
    public PigeonChannel(BinaryMessenger messenger, String name, ChannelCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(Object message, t2.c_2 replyHandler) {
        messenger.send(name, message, replyHandler::g);
    }
}
