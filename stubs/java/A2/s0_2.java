// Stand-in for the obfuscated library type A2.s0_2 (no published jar): a WebViewClient with a settable returnValueForShouldOverrideUrlLoading (b).
package A2;

import android.webkit.WebViewClient;

public class s0_2 extends WebViewClient {
    public boolean b;
}
