package unnamed;

public final class NamedHolder {
    public Invokable callback;
    public final String name;

    public NamedHolder(String name) {
        // Throws NullPointerException for a null name before anything is stored.
        name.getClass();
        this.name = name;
    }

    public final void setCallback(Invokable callback) {
        this.callback = callback;
    }

}
