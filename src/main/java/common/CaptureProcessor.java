/*
 * It has a single method, so a lambda can serve as CaptureControl's processor.
 */
package common;

public interface CaptureProcessor {
    void apply(CaptureConfig config);
}
