// Stand-in for the obfuscated library type P1.g_2 (no published jar): a task-success listener.
package P1;

public interface g_2 {
    void a(Object value);
}
