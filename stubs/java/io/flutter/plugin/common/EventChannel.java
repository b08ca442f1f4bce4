// Stand-in for the Flutter engine's EventChannel (host program, not served here). Dart sends a
// MethodCall "listen" or "cancel" on the channel; each event goes back to Dart on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // Unlike Flutter, every other method counts as cancel, and a repeated listen does not
            // cancel the earlier stream.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, event -> messenger.send(name, event, null));
            } else {
                handler.onCancel(call.arguments);
            }
            reply.reply(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
