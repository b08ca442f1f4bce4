/*
 * Test helpers: logged() returns the messages ShadowLog holds under StandIn.TAG; call() renders an
 * expected record as the name followed by the bracketed argument list, such as "f[1, x]"; any()
 * proxies an interface, equal only to itself, with other methods answering null.
 */
package app.webview;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import standin.StandIn;

final class StandInCalls {
    static List<String> logged() {
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag(StandIn.TAG).forEach(item -> calls.add(item.msg));
        return calls;
    }

    static String call(String name, Object... args) {
        return name + Arrays.asList(args);
    }

    static <T> T any(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, m, a) -> m.getName().equals("equals") ? p == a[0] : null));
    }
}
