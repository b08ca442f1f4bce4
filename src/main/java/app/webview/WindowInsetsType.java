/*
 * The types passed to DisplayInsetsHelper.applySystemBarFlags are zeroed for the view; all other
 * types pass through.
 */
package app.webview;

/** The window inset types a web view can be told to ignore. */
public enum WindowInsetsType {
    SYSTEM_BARS, DISPLAY_CUTOUT, CAPTION_BAR, IME, MANDATORY_SYSTEM_GESTURES, NAVIGATION_BARS, STATUS_BARS,
    SYSTEM_GESTURES, TAPPABLE_ELEMENT
}
