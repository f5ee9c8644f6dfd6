/*
 * Holds one card's identifier, masked and full number, expiry and balance as plain strings, and
 * reorders the expiry for display.
 */
package app.payment;

public final class CardInfo
{

    public CardInfo()
    {
    }

    public final String getExpiryText()
    {
        // Takes characters 4–5 then 2–3 of expiry, so "202512" gives "12/25"; expiry needs six or
        // more characters or substring throws.
        return (new StringBuffer()).append(expiry.substring(4, 6)).append("/").append(expiry.substring(2, 4)).toString();
    }

    public final String getExpiryCode()
    {
        // Same reordering without the slash, so "202512" gives "1225".
        return (new StringBuffer()).append(expiry.substring(4, 6)).append(expiry.substring(2, 4)).toString();
    }

    public final String getId()
    {
        return cardId;
    }

    public final void setId(String id)
    {
        cardId = id;
    }

    public final String getMaskedPan()
    {
        return maskedPan;
    }

    public final void setMaskedPan(String pan)
    {
        maskedPan = pan;
    }

    public final String getFullPan()
    {
        return fullPan;
    }

    public final void setFullPan(String pan)
    {
        // A null number is stored as an empty string, so the getter then returns no null.
        if(pan == null)
            fullPan = "";
        else
            fullPan = pan;
    }

    public final String getExpiry()
    {
        return expiry;
    }

    public final void setExpiry(String exp)
    {
        expiry = exp;
    }

    public final String getBalance()
    {
        return balance;
    }

    public final void setBalance(String bal)
    {
        balance = bal;
    }

    private String cardId;
    private String maskedPan;
    private String fullPan;
    private String expiry;
    private String balance;
}
