// Stand-in for the obfuscated library type S.m_2 (no published jar): a surface output; e0 stores its close completer.
package S;

public final class m_2 {
    public b0.h_2 e0;
}
