/*
 * A switch on a ReadableType reads this array at the value's ordinal: 1 for Number, 2 for String
 * and 0 for every other type. Each NoSuchFieldError catch keeps the table usable if the runtime
 * enum lacks that constant.
 */
package unnamed;

import com.facebook.react.bridge.ReadableType;

/** Switch lookup table for {@link ReadableType} values. */
public abstract class ReadableTypeMapping {
    public static final int[] $SwitchMap$com$facebook$react$bridge$ReadableType;

    static {
        int[] ordinals = new int[ReadableType.values().length];
        try {
            ordinals[ReadableType.Number.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[ReadableType.String.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$facebook$react$bridge$ReadableType = ordinals;
    }
}
