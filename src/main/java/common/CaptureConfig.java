package common;

/** The configuration a capture processor applies. */
public final class CaptureConfig {}
