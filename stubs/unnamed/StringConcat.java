package unnamed;

/** Stand-in for a compiler-generated string-concatenation helper. */
public final class StringConcat {
    private StringConcat() {
    }

    public static String build(StringBuilder sb, long v, String tail) {
        return sb.append(v).append(tail).toString();
    }
}
