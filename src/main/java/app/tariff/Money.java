package app.tariff;

import app.payment.Account;
import app.rates.CrossRates;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Money {
	private long kopecks = 0;

	public final long getRubles() {
		if (kopecks < 100) {
			return 0;
		}
		return kopecks / 100;
	}

	public final long getKopecks() {
		if (kopecks >= 100) {
			return kopecks % 100;
		}
		return kopecks;
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeLong(kopecks);
		out.writeInt(currency);
	}

	public static final long parse(String value) {
		if (value.indexOf(".") != -1 || value.indexOf(",") != -1) {
			int ind = value.indexOf(".");
			if (ind == -1) {
				ind = value.indexOf(",");
			}
			String number3 = value.substring(1 + ind);
			while (number3.length() < 2) {
				number3 += "0";
			}
			while (number3.length() > 2) {
				number3 = number3.substring(0, -1 + number3.length());
			}
			value = value.substring(0, ind) + number3;
			return Long.parseLong(value);
		}
		return Long.parseLong(value + "00");
	}

	public int currency = 643;

	public final Money add(Money amount) {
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
		amount = amount.copy();
		amount.kopecks = -amount.kopecks;
		return add(amount);
	}

	public final String format() {
		return formatValue();
	}

	public final long difference(Money other) {
		long value = 0;
		if (currency == other.currency) {
			value = kopecks - other.kopecks;
			return value;
		}
		CrossRates.getInstance();
		double rate = CrossRates.getRate(other.currency, currency);
		Money tmp = other.copy();
		tmp.scale(rate);
		tmp.currency = currency;
		value = kopecks - tmp.kopecks;
		return value;
	}

	public final Money copy() {
		return new Money(kopecks, currency);
	}

	public final Money withCurrency(int c) {
		Money tmp = copy();
		if (c != tmp.currency) {
			CrossRates.getInstance();
			double rate = CrossRates.getRate(tmp.currency, c);
			tmp.scale(rate);
			tmp.currency = c;
		}
		return tmp;
	}

	public final Money scale(double d) {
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
		String n = String.valueOf(kopecks);
		if (n.length() == 1) {
			return "0.0" + n;
		}
		if (n.length() == 2) {
			return "0." + n;
		}
		String s1 = n.substring(0, -2 + n.length());
		String s2 = n.substring(-2 + n.length());
		n = s1 + "." + s2;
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
		String s = formatValue() + " " + Account.getInstance().getCurrencyName(currency);
		return s;
	}
}
