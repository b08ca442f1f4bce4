package messaging;

/** Codec of the pigeon channels. Messages pass as plain Java objects, so it converts nothing. */
public final class ChannelCodec {}
