/*
 * Inherits active and processor and declares no members of its own.
 */
package processing;

public final class ProcessingSessionController extends common.CaptureControl {}
