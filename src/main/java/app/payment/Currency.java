/*
 * Pairs a currency's letter code with its numeric code for lookups in either direction.
 */
package app.payment;

public final class Currency
{

    public Currency(String code, int number)
    {
        this.code = code;
        this.number = number;
    }

    public final String code;
    public final int number;
}
