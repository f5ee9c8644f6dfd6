/*
 * Holds an amount as a long count of hundredths plus an integer currency code, defaulting to 643.
 * add, difference and withCurrency convert across currencies with a CrossRates rate and scale,
 * which truncates, so conversions lose fractions. Values persist by writing the long and then the
 * int, and the stream constructor reads them back in the same order.
 */
package app.tariff;

import app.payment.Account;
import app.rates.CrossRates;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Money {
	private long kopecks = 0;

	public final long getRubles() {
		// Any value below 100, negatives included, gives 0 whole units.
		if (kopecks < 100) {
			return 0;
		}
		return kopecks / 100;
	}

	public final long getKopecks() {
		// For example, 12345 gives 45, while values below 100 are returned whole.
		if (kopecks >= 100) {
			return kopecks % 100;
		}
		return kopecks;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeLong(kopecks);
		out.writeInt(currency);
	}

	/**
	 * A dot is looked for before a comma, and the fraction is padded or cut to two digits. For
	 * example, "12.5" gives 1250, "3,999" gives 399 and "7" gives 700. Non-numeric text throws
	 * NumberFormatException.
	 */
	public static final long parse(String value) {
		if (value.indexOf(".") != -1 || value.indexOf(",") != -1) {
			int ind = value.indexOf(".");
			if (ind == -1) {
				ind = value.indexOf(",");
			}
			String fraction = value.substring(1 + ind);
			while (fraction.length() < 2) {
				fraction += "0";
			}
			while (fraction.length() > 2) {
				fraction = fraction.substring(0, -1 + fraction.length());
			}
			value = value.substring(0, ind) + fraction;
			return Long.parseLong(value);
		}
		return Long.parseLong(value + "00");
	}

	public int currency = 643;

	public final Money add(Money amount) {
		// The loop ends after one pass because the copy's currency is set to ours. The argument
		// itself is never changed.
		while (currency != amount.currency) {
			CrossRates.getInstance();
			double rate = CrossRates.getRate(amount.currency, currency);
			amount = amount.copy();
			amount.scale(rate);
			amount.currency = currency;
		}
		kopecks += amount.kopecks;
		return this;
	}

	public final Money subtract(Money amount) {
		// The argument is negated on a copy, so the caller's object is left unchanged.
		amount = amount.copy();
		amount.kopecks = -amount.kopecks;
		return add(amount);
	}

	public final String format() {
		return formatValue();
	}

	/**
	 * The result is positive when this amount is larger, after the other amount is converted into
	 * this currency.
	 */
	public final long difference(Money other) {
		long value = 0;
		if (currency == other.currency) {
			value = kopecks - other.kopecks;
			return value;
		}
		CrossRates.getInstance();
		double rate = CrossRates.getRate(other.currency, currency);
		Money converted = other.copy();
		converted.scale(rate);
		converted.currency = currency;
		value = kopecks - converted.kopecks;
		return value;
	}

	public final Money copy() {
		return new Money(kopecks, currency);
	}

	public final Money withCurrency(int c) {
		Money result = copy();
		if (c != result.currency) {
			CrossRates.getInstance();
			double rate = CrossRates.getRate(result.currency, c);
			result.scale(rate);
			result.currency = c;
		}
		return result;
	}

	public final Money scale(double d) {
		// The cast truncates toward zero: 1050 × 0.03 = 31.5 gives 31.
		kopecks = (long) (kopecks * d);
		return this;
	}

	public Money(long x, int c) {
		kopecks = x;
		currency = c;
	}

	public Money(String v, int c) {
		kopecks = parse(v);
		currency = c;
	}

	public Money(DataInputStream in) throws IOException {
		kopecks = in.readLong();
		currency = in.readInt();
	}

	private String formatValue() {
		// For example, 5 gives "0.05", 42 gives "0.42" and 12345 gives "123.45".
		String n = String.valueOf(kopecks);
		if (n.length() == 1) {
			return "0.0" + n;
		}
		if (n.length() == 2) {
			return "0." + n;
		}
		String whole = n.substring(0, -2 + n.length());
		String fraction = n.substring(-2 + n.length());
		n = whole + "." + fraction;
		return n;
	}

	public final boolean isEmpty() {
		System.out.println("Amount is " + (kopecks == 0 ? "" : "not ")
				+ "empty");
		if (kopecks == 0) {
			return true;
		}
		return false;
	}

	public final String toString() {
		// The currency name comes from the Account singleton, so toString depends on its state.
		String s = formatValue() + " " + Account.getInstance().getCurrencyName(currency);
		return s;
	}
}
