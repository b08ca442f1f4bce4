/*
 * Both fields are public and mutable; subclasses declare nothing of their own.
 */
package common;

/** State of a capture or processing session: whether it is active, and the processor it applies configs with. */
public class CaptureControl {
    public boolean active;
    public CaptureProcessor processor;
}
