package unnamed;

/** Stand-in for the renamed Kotlin reference holder (a late-set value slot). */
public final class PrefsHolder {
    public Object value;
}
