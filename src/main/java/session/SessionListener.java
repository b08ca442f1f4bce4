/*
 * EntryDispatcher calls it once per entry with that entry's key and value.
 */
package session;

public interface SessionListener {
    void onEntry(Object key, Object value);
}
