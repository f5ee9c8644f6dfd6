/*
 * Public mutable holder for recipient and sender text fields.
 */
package app.receipt;

public final class Recipient {

    public String toName;
    public String toNameFirst;
    public String bank;
    public String account;
    public String toAddr;
    public String city;
    public String country;
    public String senderFirstName;
    public String senderPatronymic;

    public Recipient() {
        getFullName();
    }

    /**
     * Joins first name and name with no separator, and StringBuffer.append writes a null field as
     * the text null.
     */
    private String getFullName() {
        StringBuffer result = new StringBuffer();
        result.append(toNameFirst).append(toName);

        return result.toString();
    }
}
