// Stand-in for Sentry's PersistableLinkedList (the app.webview files call Sentry under names no published jar has): each static logs its arguments.
package io.sentry.android.replay.util;

import io.sentry.ReplayRecording;
import io.sentry.android.replay.ReplayCache;

import standin.StandIn;

public class PersistableLinkedList {
    public static void b(PersistableLinkedList list, ReplayRecording recording, ReplayCache cache) {
        StandIn.call("PersistableLinkedList.b", list, recording, cache);
    }
}
