// Stand-in for the obfuscated library type I.k0 (no published jar): an image reader.
package I;

public interface k0 {
    AutoCloseable acquireLatestImage();
}
