// Stand-in for the obfuscated library type androidx.lifecycle.z_2 (no published jar): an observer.
package androidx.lifecycle;

public interface z_2 {}
