package unnamed;

/** Stand-in for CameraX's DynamicRange: an encoding (3 = HLG) and a bit depth. */
public final class DynamicRangeInfo {
    public final int encoding;
    public final int bitDepth;

    public DynamicRangeInfo(int encoding, int bitDepth) {
        this.encoding = encoding;
        this.bitDepth = bitDepth;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DynamicRangeInfo && ((DynamicRangeInfo) o).encoding == encoding
                && ((DynamicRangeInfo) o).bitDepth == bitDepth;
    }

    @Override
    public int hashCode() {
        return 31 * encoding + bitDepth;
    }

    @Override
    public String toString() {
        return "DynamicRange{encoding=" + encoding + ", bitDepth=" + bitDepth + "}";
    }
}
