// Stand-in for Sentry's ViewHierarchyNode (the app.webview files call Sentry under names no published jar has).
package io.sentry.android.replay.viewhierarchy;

public class ViewHierarchyNode {}
