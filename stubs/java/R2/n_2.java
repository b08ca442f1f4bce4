// Stand-in for the obfuscated library type R2.n_2 (no published jar): a replay recorder value.
package R2;

public final class n_2 {}
