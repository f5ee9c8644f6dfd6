package app.payment;

/**
 * A catalogue placeholder for a provider not yet read from /prv.dat:
 * id, parent id, offset of the provider's record in /prv.dat, and
 * the mobile commission (null when the provider cannot be paid from a phone account).
 */
public final class ProviderEntry implements Range {
    public int id;
    public int parentId;
    /**
     * Offset of this provider's record within /prv.dat, kept so the record can be read later.
     */
    public int offset;
    public Double mobileCommission;

    public ProviderEntry(int id, int parentId, int offset, Double mobileCommission) {
        this.id = id;
        this.parentId = parentId;
        this.offset = offset;
        this.mobileCommission = mobileCommission;
    }

    public final int getId() {
        return this.id;
    }

    public final int getParentId() {
        return this.parentId;
    }

    /**
     * Null marks the provider as not payable from a phone account.
     */
    public final void setMobileCommission(Double mobileCommission) {
        this.mobileCommission = mobileCommission;
    }
}
