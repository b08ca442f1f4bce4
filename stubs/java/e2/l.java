// Stand-in for the obfuscated library type e2.l (no published jar): a barcode scanner value.
package e2;

public final class l {}
