/*
 * Holds one ResultCompleter whose reference never changes.
 */
package core;

import concurrent.ResultCompleter;

public final class ResultHolder {
    public final ResultCompleter result;

    public ResultHolder(ResultCompleter result) {
        this.result = result;
    }
}
