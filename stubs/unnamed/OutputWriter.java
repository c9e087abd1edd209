package unnamed;

/** Stand-in for an encoder's output: one entry per code. */
public interface OutputWriter {
    void writeEntry(int code, Object value);
}
