/*
 * A percent fee with fixed priority 30 and id 1800. The provider and percent pass straight to
 * PercentFee.
 */
package app.tariff;

import app.payment.Provider;

public final class MtsAccount extends PercentFee {

	public MtsAccount(Provider provider, double percent) {
		super(provider, percent);
	}

	public final int getPriority() {
		return 30;
	}

	public final String getName() {
		return "C\u0447\u0435\u0442 \u041c\u0422\u0421";
	}

	public final int getId() {
		return 1800;
	}
}
