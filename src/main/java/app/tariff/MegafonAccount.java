/*
 * Percentage-fee tariff with fixed priority 40 and id 1801, adding only naming and identity on top
 * of PercentFee's fee arithmetic.
 */
package app.tariff;

import app.payment.Provider;

public final class MegafonAccount extends PercentFee {

	public MegafonAccount(Provider provider, double percent) {
		super(provider, percent);
	}

	public final int getPriority() {
		return 40;
	}

	public final String getName() {
		return "Счет МегаФон";
	}

	public final int getId() {
		return 1801;
	}
}
