package app.rates;

/**
 * A cross rate as served by get-cross-rates: the plain rate and the rate for virtual cards.
 */
public final class RateValue {
    private final double rate;
    private final double rateQvc;

    public RateValue(double rate, double rateQvc) {
        this.rate = rate;
        this.rateQvc = rateQvc;
    }

    public final double getRate() {
        return this.rate;
    }

    public final double getRateQvc() {
        return this.rateQvc;
    }
}
