/*
 * An item with its own id, a parent id and a settable mobile commission.
 */
package app.payment;

public interface Range {
    int getId();
    int getParentId();
    void setMobileCommission(Double mobileCommission);
}
