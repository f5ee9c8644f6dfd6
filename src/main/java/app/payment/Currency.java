package app.payment;

public final class Currency
{

    public Currency(String s, int i)
    {
        code = s;
        number = i;
    }

    public final String code;
    public final int number;
}
