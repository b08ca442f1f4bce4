// Stand-in for the obfuscated library type P1.e_2 (no published jar): a task-complete listener.
package P1;

public interface e_2 {
    void onComplete(j_2 task);
}
