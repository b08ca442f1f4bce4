/*
 * Stateless; key and value go to the listener exactly as the entry holds them, nulls included.
 */
package dispatch;

import java.util.Map;

import session.SessionListener;

public final class EntryDispatcher {
    /** Hands the entry's key and value to the listener. */
    public void dispatch(SessionListener listener, Map.Entry entry) {
        listener.onEntry(entry.getKey(), entry.getValue());
    }
}
