package unnamed;

/** Stand-in for an encoder's write step. */
public abstract class WriteAction {
    public abstract void write(OutputWriter writer);
}
