/*
 * Carries no data; it only marks a failure passed to onFailed.
 */
package failures;

public final class CaptureFailureInfo {}
