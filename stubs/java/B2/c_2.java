// Stand-in for the obfuscated library type B2.c_2 (no published jar): a view predicate.
package B2;

import android.view.View;

public interface c_2 {
    boolean c(View view);
}
