package messaging;

import io.flutter.plugin.common.BinaryMessenger;

/** The Dart side of the pigeon channels: it takes each message and answers through reply. */
public interface ChannelMessenger {
    void send(String channel, Object message, BinaryMessenger.BinaryReply reply);
}
