package app.rennora;

/**
 * A destination country of a Rennora transfer: its name, its code and
 * whether a transfer to it can be sent now.
 */
public final class AppInfo {
    private final String name;
    private final int code;
    private final boolean enabled;

    public AppInfo(String name, int code, boolean enabled) {
        this.name = name;
        this.code = code;
        this.enabled = enabled;
    }

    public final String getName() {
        return name;
    }

    public final int getCode() {
        return code;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
