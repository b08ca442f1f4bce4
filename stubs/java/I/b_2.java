// Stand-in for the obfuscated library type I.b_2 (no published jar): a zoom control.
package I;

public interface b_2 {
    void h(float ratio);
}
