// Stand-in for the obfuscated library type P1.j_2 (no published jar): a task.
package P1;

public final class j_2 {}
