// Stand-in for the obfuscated library type e2.w_2 (no published jar): the exception for a missing camera.
package e2;

public final class w_2 extends RuntimeException {}
