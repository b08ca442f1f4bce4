/*
 * Inherits active and processor from CaptureControl and adds no members.
 */
package session;

public final class CaptureSessionController extends common.CaptureControl {}
