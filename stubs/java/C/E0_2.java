// Stand-in for the obfuscated library type C.E0_2 (no published jar): a value handed to C.N_2.e.
package C;

public final class E0_2 {}
