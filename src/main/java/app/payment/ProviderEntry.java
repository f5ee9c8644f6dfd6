package app.payment;

/**
 * A catalogue placeholder for a provider not yet read from /prv.dat:
 * id, code = parent id, flags = offset of the provider's record in /prv.dat,
 * price = the mobile commission (null when the provider cannot be paid from a phone account).
 */
public final class ProviderEntry implements Range {
    public int id;
    public int code;
    public int flags;
    public Double price;

    public ProviderEntry(int id, int code, int flags, Double price) {
        this.id = id;
        this.code = code;
        this.flags = flags;
        this.price = price;
    }

    public final int getId() {
        return this.id;
    }

    public final int getParentId() {
        return this.code;
    }

    public final void setMobileCommission(Double price) {
        this.price = price;
    }
}
