/*
 * Zero-percent tariff whose result is the provider tariff's output tagged with the currency chosen
 * at construction. Its display name comes from the shared Account singleton: the first stored
 * balance in that currency, or a fallback label with the currency's name. No minimum or default
 * amount is reported.
 */
package app.tariff;

import app.payment.Account;
import app.payment.Provider;

import java.util.Vector;

public final class QiwiWallet extends AbstractFee {
	private final int currency;

	public final double getPercent() {
		return 0.0;
	}

	public QiwiWallet(Provider p, int tariffcurrency) {
		super(p);
		currency = tariffcurrency;
	}

	/**
	 * No surcharge is added, which is consistent with getPercent returning 0.
	 */
	public final Money apply(Money amount) {
		return getTariff().apply(amount).withCurrency(currency);
	}

	public final Money getMinimum() {
		return null;
	}

	public final Money getDefault() {
		return null;
	}

	public final int getCurrency() {
		return currency;
	}

	public final int getPriority() {
		return 10;
	}

	public final int getId() {
		return 7;
	}

	public final String getName() {
		// The first matching balance wins, so its text is the name shown.
		Vector v = Account.getInstance().balances;
		for (int i = 0; i < v.size(); ++i) {
			if (((Money) (v.elementAt(i))).currency == currency) {
				return ((Money) (v.elementAt(i))).toString();
			}
		}
		// Reached when no balance in this currency exists, including when the list is empty.
		return "Visa QIWI Wallet " + Account.getInstance().getCurrencyName(currency);
	}
}
