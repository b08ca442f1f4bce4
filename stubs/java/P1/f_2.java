// Stand-in for the obfuscated library type P1.f_2 (no published jar): a task-failure listener.
package P1;

public interface f_2 {
    void onFailure(Exception e);
}
