/*
 * Percentage-fee tariff with fixed priority 20 and id 1004; the returned name string, constructor
 * arguments and fee arithmetic pass through to PercentFee.
 */
package app.tariff;

import app.payment.Provider;

public final class BeelineAccount extends PercentFee {

	public BeelineAccount(Provider provider, double percent) {
		super(provider, percent);
	}

	public final String getName() {
		return "C\u0447\u0435\u0442 \u0411\u0438\u043B\u0430\u0439\u043D";
	}

	public final int getPriority() {
		return 20;
	}

	public final int getId() {
		return 1004;
	}
}
