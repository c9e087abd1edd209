package unnamed;

/** Stand-in for Gson's TypeAdapter; no member is called here. */
public abstract class ValueAdapter {
}
