/*
 * This is the state every callback shares through DisplayInsetsHelper: a callback checks
 * instanceManager before it sends, and then sends on binaryMessenger. The fields are stored as
 * given, null included. Each registrar creates its own codec, which converts nothing.
 */
package app.webview;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

import messaging.ChannelCodec;

/** What the pigeon callbacks share: the instance manager, the messenger to Dart, the codec and the context. */
public final class PigeonRegistrar {
    public final InstanceManager instanceManager;
    public final BinaryMessenger binaryMessenger;
    public final Context context;
    private final ChannelCodec codec = new ChannelCodec();

    public PigeonRegistrar(InstanceManager instanceManager, BinaryMessenger binaryMessenger, Context context) {
        this.instanceManager = instanceManager;
        this.binaryMessenger = binaryMessenger;
        this.context = context;
    }

    public ChannelCodec getCodec() {
        return codec;
    }
}
