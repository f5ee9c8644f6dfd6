/*
 * Base for tariffs that add a percentage surcharge to the provider tariff's result, always tagging
 * results with currency code 643 and reporting no minimum or default amount.
 */
package app.tariff;

import app.payment.Provider;

abstract class PercentFee extends AbstractFee {
	private final double percent;

	public final double getPercent() {
		return percent;
	}

	public final int getCurrency() {
		return 643;
	}

	/**
	 * Example: if the tariff yields 100 and percent is 2, fee scales by 0.02 to 2, giving 102.
	 */
	public final Money apply(Money amount) {
		Money result = getTariff().apply(amount);
		Money fee = getTariff().apply(amount);
		fee.scale(percent / 100.0);
		return result.add(fee.withCurrency(643)).withCurrency(643);
	}

	public final Money getMinimum() {
		return null;
	}

	public final Money getDefault() {
		return null;
	}

	public PercentFee(Provider provider, double percent) {
		super(provider);
		this.percent = percent;
	}
}
