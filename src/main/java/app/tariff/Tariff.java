package app.tariff;

public final class Tariff implements Fee {
	private long defaultValue;
	private int currency;
	private long fixed;
	private long minimum;
	private double percent;
	private long maximum;

	/**
	 * Constructor of the Tariff class
	 * @param currency
	 * Currency of tariff
	 * @param percent
	 * Percentage charge
	 * @param fixed
	 * Fixed charge
	 * @param minimum
	 * Minimum charge
	 * @param maximum
	 * Maximum charge
	 * @param defaultValue
	 * Default amount
	 */
	public Tariff(int currency, double percent, long fixed, long minimum, long maximum, long defaultValue) {
		this.currency = currency;
		this.percent = percent;
		this.fixed = fixed;
		this.minimum = minimum;
		this.maximum = maximum;
		this.defaultValue = defaultValue;
	}

	/**
	 * Returns the fixed fee amount.
	 * @return Fixed charge or null if not set
	 */
	public final Money getFixed() {
		if (0L == fixed) {
			return null;
		}
		return new Money(fixed, currency);
	}

	/**
	 * Returns the currency id (ISO 4217).
	 * @return the currency id.
	 */
	public final int getCurrency() {
		return currency;
	}

	/**
	 * Returns the default value in this tariff's currency.
	 * @return default value, or a per-currency fallback if not set
	 */
	public final Money getDefault() {
		if (0L == defaultValue) {
			switch (currency) {
				case 978:  //eur
				  return new Money(40000L, currency);

				case 840:  //usd
				  return new Money(50000L, currency);

				case 398:  //kzt
				  return new Money(7038500L, currency);
			}
			return new Money(1500000L, currency);
		}
		return new Money(defaultValue, currency);
	}

	/**
	 * Returns the maximum fee amount.
	 * @return Maximum charge or null if not set
	 */
	public final Money getMaximum() {
		if (0L == maximum) {
			return null;
		}
		return new Money(maximum, currency);
	}

	/**
	 * Returns the percentage fee amount.
	 * @return Percentage charge.
	 */
	public final double getPercent() {
		return percent;
	}

	/**
	 * Returns the minimum fee amount.
	 * @return Minimum charge or null if not set.
	 */
	public final Money getMinimum() {
		if (0L == minimum) {
			return null;
		}
		return new Money(minimum, currency);
	}

	/**
	 * Adds the tariff's fee to the specified amount and returns the result.
	 * If the fee's currency differs from the amount's, the fee is converted.
	 * @param amount to which you want to apply the tariff.
	 * If null, the result is the fee alone in the tariff's currency.
	 * @return
	 * Total amount, as a new object.
	 */
	public final Money apply(Money amount) {
		Money total = null;
		if (amount != null) {
			total = amount.copy();
		}
		else {
			total = new Money(0L, currency);
		}
		// apply fee and drop fractions
		Money feeAmount = null;
		if (amount != null) {
			feeAmount = amount.copy();
		}
		else {
			feeAmount = new Money(0L, currency);
		}
		if (getFixed() != null) {
			feeAmount = getFixed();
		}
		else {
			feeAmount.scale(percent / 100.0);
			// check minimum fee
			if (getMinimum() != null) {
				if (feeAmount.difference(getMinimum()) < 0) {
					feeAmount = getMinimum();
				}
			}
			// check maximum fee
			if (getMaximum() != null) {
				if (feeAmount.difference(getMaximum()) > 0) {
					feeAmount = getMaximum();
				}
			}
		}
		// apply and return amount
		total.add(feeAmount);
		return total;
	}
}
