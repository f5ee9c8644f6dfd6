/*
 * Base for fees that sort by priority and keep the Tariff returned by the provider's getCurrency()
 * at construction.
 */
package app.tariff;

import app.payment.Provider;
import util.Parsable;

public abstract class AbstractFee implements Fee, Parsable {
	private final Tariff tariff;

	/**
	 * A lower priority sorts first. Passing a non-AbstractFee throws ClassCastException.
	 */
	public final int compareTo(Object f) {
		AbstractFee other = (AbstractFee) f;
		if (getPriority() > other.getPriority()) {
			return 1;
		}
		if (getPriority() < other.getPriority()) {
			return -1;
		}
		return 0;
	}

	public abstract int getCurrency();

	public AbstractFee(Provider p) {
		tariff = p.getCurrency();
	}

	public final Tariff getTariff() {
		return tariff;
	}

	public abstract int getId();

	public abstract String getName();

	public abstract int getPriority();
}
