/*
 * Holds a name, which the constructor null-checks with getClass, and a callback that can be set or
 * replaced later.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

public final class NamedHolder {
    public Function0 callback;
    public final String name;

    public NamedHolder(String name) {
        name.getClass();
        this.name = name;
    }

    public final void setCallback(Function0 callback) {
        this.callback = callback;
    }

}
