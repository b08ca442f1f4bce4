// Stand-in for the obfuscated library type I.j0_2 (no published jar): an image-available listener.
package I;

public interface j0_2 {
    void d(k0 imageReader);
}
