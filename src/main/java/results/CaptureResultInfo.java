/*
 * Carries no data; onCompleted receives it beside the request's tags.
 */
package results;

public final class CaptureResultInfo {}
