/*
 * Writes one entry to the writer with code 8 and null.
 */
package unnamed;

public final class WriteCodeEightAction extends WriteAction {
    @Override
    public final void write(OutputWriter writer) {
        writer.writeEntry(8, null);
    }
}
