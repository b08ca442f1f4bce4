// Stand-in for the Flutter engine's BinaryMessenger (host program, not served here). The engine
// side (Dart) implements it; messages are plain Java objects, no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the Dart side of a channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Registers, or with null removes, the handler for the messages Dart sends on a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
