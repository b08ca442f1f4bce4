// Stand-in for Sentry's PixelCopyStrategy (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.replay.screenshot;

import android.view.View;

import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

import java.util.List;

import standin.StandIn;

public class PixelCopyStrategy {
    public static void a(PixelCopyStrategy strategy, View root, List nodes) {
        StandIn.call("PixelCopyStrategy.a", strategy, root, nodes);
    }

    public static void e(PixelCopyStrategy strategy, View view, ViewHierarchyNode node, boolean enabled) {
        StandIn.call("PixelCopyStrategy.e", strategy, view, node, enabled);
    }
}
