/*
 * Stand-in for the wallet's real server, for local runs and tests.
 * Its reference data: providers (fields, commission rules, currencies), cross rates, card delivery
 * regions, Contact pick-up points, and the look-ups worked out from a request (air bookings, traffic
 * fines, debts), which the wallet's state then marks paid.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog
{
	static final int WALLET = 99, DEBT = 198, VISA_RUB = 944, VISA_USD = 23321, RENNORA = 1472, ZKU = 1715,
			ANELIK = 1895, FINES = 1973, VISA_TOPUP = 20082, PLASTIC = 21303, PFP = 21377, CONTACT = 22481;
	static final int[] AIRLINES = { 982, 649, 946, 1285, 1268, 20229, 20230, 21314, 20536 };
	/** ISO codes and their worth in roubles, the base of every cross rate. */
	static final String[] CURRENCY_NAMES = { "RUB", "USD", "EUR", "KZT", "UAH", "BYR", "TJS" };
	static final int[] CURRENCY_CODES = { 643, 840, 978, 398, 980, 974, 972 };
	private static final double[] ROUBLES = { 1.0, 75.5, 82.3, 0.165, 2.05, 0.0035, 6.9 };

	private static final String PHONE = "(\\d{3})\\d{3}-\\d{2}-\\d{2}", WORD = "\\w{1,40}", DATE = "\\d{2}.\\d{2}.\\d{4}";
	private static final Map<Integer, Provider> PROVIDERS = new LinkedHashMap<Integer, Provider>();

	/** A provider as get-provider-info describes it and pay charges it. */
	static final class Provider
	{
		final int id;
		final String name;
		private double percent;
		private long feeMin, feeMax, feeFix;
		final Map<Integer, long[]> currencies = new LinkedHashMap<Integer, long[]>();
		private final List<String[]> fields = new ArrayList<String[]>();

		Provider(int id, String name)
		{
			this.id = id;
			this.name = name;
			PROVIDERS.put(id, this);
		}

		Provider fee(double percent, long min, long max, long fix)
		{
			this.percent = percent;
			feeMin = min;
			feeMax = max;
			feeFix = fix;
			return this;
		}

		/** Accepts payments in that currency, amounts in minor units between min and max. */
		Provider ccy(int code, long min, long max)
		{
			currencies.put(code, new long[] { min, max });
			return this;
		}

		/** A typed field (pattern in the client's own syntax: literals, \d and \w with *, +, {n}, {m,n}). */
		Provider field(String fn, String ft, int length, String pattern)
		{
			fields.add(new String[] { fn, ft, null, String.valueOf(length), pattern });
			return this;
		}

		/** An enum field ("title", "value", ...) or, with one value, a const field. */
		Provider choice(String fn, String ft, String... titlesAndValues)
		{
			String[] field = new String[3 + titlesAndValues.length];
			field[0] = fn;
			field[1] = ft;
			field[2] = titlesAndValues.length == 1 ? "const" : "enum";
			System.arraycopy(titlesAndValues, 0, field, 3, titlesAndValues.length);
			fields.add(field);
			return this;
		}

		/** The fee on an amount, worked out as the client's Tariff.apply does. */
		long fee(long amount)
		{
			if (feeFix != 0) return feeFix;
			long fee = (long) (amount * (percent / 100.0));
			if (feeMin != 0 && fee < feeMin) fee = feeMin;
			if (feeMax != 0 && fee > feeMax) fee = feeMax;
			return fee;
		}

		void write(StandInServer.Out out)
		{
			out.open("prv", "id", id).open("fields");
			for (String[] f : fields)
			{
				if (f[2] == null) out.leaf("field", "", "fn", f[0], "ft", f[1], "fl", f[3], "frgx", f[4]);
				else if (f[2].equals("const")) out.leaf("field", f[3], "fn", f[0], "ft", f[1], "type", "const");
				else
				{
					out.open("field", "fn", f[0], "ft", f[1], "type", "enum");
					for (int i = 3; i + 1 < f.length; i += 2) out.leaf("e", f[i + 1], "t", f[i]);
					out.close("field");
				}
			}
			out.close("fields").open("cms").leaf("cmn", "", "c", String.valueOf(percent), "min", StandInServer.money(feeMin),
					"max", StandInServer.money(feeMax), "fix", StandInServer.money(feeFix)).close("cms").open("ccy");
			for (Map.Entry<Integer, long[]> c : currencies.entrySet())
				out.leaf("c", "", "code", c.getKey(), "min", StandInServer.money(c.getValue()[0]), "max", StandInServer.money(c.getValue()[1]));
			out.close("ccy").close("prv");
		}
	}

	static
	{
		// the rest of the shipped catalogue (/prv.dat): id, name, account title, pattern
		String[][] simple = { { "1", "МТС", "Номер телефона", PHONE }, { "2", "Билайн", "Номер телефона", PHONE },
				{ "3", "МегаФон", "Номер телефона", PHONE }, { "42", "Tele2", "Номер телефона", PHONE },
				{ "3101", "МегаФон Поволжье", "Номер телефона", PHONE }, { "3102", "МегаФон Сибирь", "Номер телефона", PHONE },
				{ "1201", "Домашний интернет Билайн", "Номер договора", "\\d{6,12}" }, { "1202", "НТВ-Плюс", "Номер договора", "\\d{6,12}" },
				{ "1716", "Мосэнергосбыт", "Лицевой счет", "\\d{10}" }, { "628", "Погашение кредита Акме Банк", "Номер договора", "\\d{6,20}" },
				{ "1301", "Онлайн-игры", "Логин", WORD }, { "1302", "Благотворительность", "Номер телефона", PHONE } };
		for (String[] p : simple)
			new Provider(Integer.parseInt(p[0]), p[1]).ccy(643, 100, 1500000).field("account", p[2], PHONE.equals(p[3]) ? 10 : 20, p[3]);
		PROVIDERS.get(42).fee(2, 1000, 0, 0); // Tele2 charges a fee: 2%, at least 10.00
		// the banks of /banks (group 929), with the fee rules the client reads there: percent, minimum, no maximum
		new Provider(1130, "Банк Русский Стандарт").fee(1, 3000, 0, 0).ccy(643, 100, 1500000).field("account", "Номер карты", 16, "\\d{16}");
		new Provider(1131, "Хоум Кредит энд Финанс Банк").ccy(643, 100, 1500000).field("account", "Номер счета", 20, "\\d{20}");
		new Provider(1132, "Альфа-Банк").fee(1.5, 5000, 0, 0).ccy(643, 100, 3000000).field("account", "Номер счета", 20, "\\d{20}");
		new Provider(WALLET, "Перевод на кошелек по номеру телефона").ccy(643, 100, 1500000).ccy(840, 100, 50000).ccy(978, 100, 40000)
				.field("account", "Номер кошелька", 10, PHONE);
		new Provider(DEBT, "Проверка и оплата задолженности").fee(1, 1000, 0, 0).ccy(643, 1000, 1500000)
				.field("account", "Номер договора", 20, "\\d{6,20}").choice("insurance", "Страховка", "1");
		new Provider(VISA_RUB, "Visa Virtual: купить карту").fee(2.5, 2500, 0, 0).ccy(643, 10000, 1500000)
				.field("account", "Номер телефона", 15, "\\d{10,15}");
		new Provider(VISA_USD, "Visa Virtual (доллары)").fee(2.5, 100, 0, 0).ccy(840, 500, 50000)
				.field("account", "Номер телефона", 15, "\\d{10,15}");
		new Provider(RENNORA, "Rennora").fee(2.5, 5000, 0, 0).ccy(643, 10000, 1500000).field("rec-country", "Страна", 6, "\\d{1,6}")
				.field("card", "Номер Rennora карты", 20, "\\d{6,20}").field("rem-sname", "Фамилия отправителя", 40, WORD)
				.field("rem-fname", "Имя отправителя", 40, WORD).field("rem-pname", "Отчество отправителя", 40, "\\w{0,40}")
				.field("rec-sname", "Фамилия получателя", 40, WORD).field("rec-fname", "Имя получателя", 40, WORD)
				.field("rec-pname", "Отчество получателя", 40, "\\w{0,40}").field("account", "Телефон", 15, "\\d{10,15}");
		new Provider(ZKU, "ЖКУ Москвы (за период)").ccy(643, 100, 1500000).field("account", "Лицевой счет", 10, "\\d{10}")
				.field("period", "Период", 10, "\\d{2}/\\d{2}/\\d{4}");
		new Provider(ANELIK, "Получение перевода Anelik").fee(1.5, 5000, 0, 0).ccy(643, 10000, 1500000).field("account", "Счет получателя", 20, WORD)
				.field("to_name_f", "Имя получателя", 40, WORD).field("to_name", "Фамилия получателя", 40, WORD)
				.field("to_addr", "Адрес", 40, WORD).field("city", "Город", 40, WORD).field("country", "Страна", 40, WORD);
		Provider fines = new Provider(FINES, "Штрафы ГИБДД").ccy(643, 100, 1500000)
				.field("account", "Номер постановления", 25, "\\d{10,25}").field("post_date", "Дата постановления", 10, DATE)
				.field("okato", "ОКАТО", 11, "\\d{8,11}");
		String[][] payer = { { "from_name_f", "Имя" }, { "from_name", "Фамилия" }, { "from_name_p", "Отчество" },
				{ "from_address_reg", "Регион" }, { "from_address_city", "Город" }, { "from_address_street", "Улица" },
				{ "from_address_house_1", "Дом" }, { "from_address_house_3", "Корпус" }, { "from_address_flat", "Квартира" } };
		for (String[] f : payer) fines.field(f[0], f[1], 40, f[0].startsWith("from_address_") ? "\\w{0,40}" : WORD);
		new Provider(VISA_TOPUP, "Пополнение Visa Virtual").ccy(643, 100, 1500000).field("account", "Номер карты", 19, "\\w{4,19}");
		new Provider(PLASTIC, "Заказ пластиковой карты").ccy(643, 10000, 50000).field("from_name_f", "Имя", 40, WORD)
				.field("from_name", "Фамилия", 40, WORD).field("from_name_p", "Отчество", 40, "\\w{0,40}")
				.field("document_number", "Номер паспорта", 10, "\\d{10}").field("document_where", "Кем выдан", 60, "\\w{1,60}")
				.field("document_date", "Дата выдачи", 10, DATE).choice("key", "Доставка", "Почта России", "99", "Курьер", "0")
				.field("from_index", "Индекс", 6, "\\d{6}").field("from_address_reg", "Регион", 40, "\\w{0,40}")
				.field("from_address_city", "Город", 40, "\\w{0,40}").field("from_address_place", "Населенный пункт", 40, "\\w{0,40}")
				.field("from_address_street", "Улица", 60, "\\w{1,60}").field("from_address_house_1", "Дом", 10, "\\w{1,10}")
				.field("from_address_house_2", "Строение", 10, "\\w{0,10}").field("from_address_house_3", "Корпус", 10, "\\w{0,10}")
				.field("from_address_flat", "Квартира", 10, "\\w{0,10}");
		new Provider(PFP, "Платеж ПФП").ccy(643, 100, 1500000).field("account", "Номер счета", 20, "\\d{5,20}");
		new Provider(CONTACT, "Перевод Контакт: пункт выдачи").fee(1, 5000, 0, 0).ccy(643, 10000, 1500000).field("account", "Точка выдачи", 10, WORD)
				.field("to_name", "Фамилия получателя", 40, WORD).field("to_name_f", "Имя получателя", 40, WORD);
		String[][] cards = { { "1960", "Пополнение карты Visa" }, { "1963", "Пополнение карты MasterCard" },
				{ "21012", "Пополнение карты Maestro" }, { "21013", "Пополнение карты любого банка" } };
		for (String[] c : cards)
			new Provider(Integer.parseInt(c[0]), c[1]).fee(1.5, 4000, 0, 0).ccy(643, 10000, 7500000).field("account", "Номер карты", 19, "\\d{16,19}");
		String[] airlines = { "S7", "SkyExpress", "Туринфо группа РФР", "На Борту", "Нордавия", "Авиалинии Кубани",
				"Уральские Авиалинии", "RusLine", "АЭРОФЛОТ Российские авиалинии" };
		double[] airlineFees = { 3, 3, 0, 1, 0, 0, 0, 0, 0 };
		for (int i = 0; i < AIRLINES.length; i++)
			new Provider(AIRLINES[i], airlines[i]).fee(airlineFees[i], 0, 0, 0).ccy(643, 100, 50000000).field("account", "Код брони", 15, "\\w+");
	}

	/** The provider of that id; for an id it does not know, a generic one with a single account field. */
	static Provider provider(int id)
	{
		Provider p = PROVIDERS.get(id);
		return p != null ? p : new Provider(id, "Провайдер " + id).ccy(643, 100, 1500000).field("account", "Номер счета", 20, "\\w{1,20}");
	}

	static boolean isAirline(int id)
	{
		for (int a : AIRLINES)
			if (a == id) return true;
		return false;
	}

	/** ISO numeric code of "643" or "RUB"; 0 if neither. */
	static int currency(String code)
	{
		if (code == null) return 0;
		for (int i = 0; i < CURRENCY_NAMES.length; i++)
			if (CURRENCY_NAMES[i].equalsIgnoreCase(code.trim()) || String.valueOf(CURRENCY_CODES[i]).equals(code.trim()))
				return CURRENCY_CODES[i];
		return 0;
	}

	/** The rate that turns an amount in {@code from} into {@code to} (CrossRates.getRate on the client). */
	static double rate(int from, int to)
	{
		return from == to ? 1.0 : roubles(from) / roubles(to);
	}

	private static double roubles(int code)
	{
		for (int i = 0; i < CURRENCY_CODES.length; i++)
			if (CURRENCY_CODES[i] == code) return ROUBLES[i];
		throw new Wallet.Fail(300, "Валюта " + code + " не поддерживается");
	}

	/** An amount converted as the client's Money.scale does it. */
	static long convert(long amount, int from, int to)
	{
		return (long) (amount * rate(from, to));
	}

	/** A stable non-negative number drawn from a string: the look-ups below are computed from the request. */
	static int hash(String s)
	{
		return s.hashCode() & 0x7fffffff;
	}

	private static final String[] CITIES = { "Москва", "Санкт-Петербург", "Сочи", "Екатеринбург", "Новосибирск", "Калининград",
			"Казань", "Краснодар" };

	/** An air booking: {route, passengers, sum in kopecks}; null when the code is not a booking. */
	static Object[] booking(int airline, String code)
	{
		if (code == null || !code.matches("[A-Za-z0-9]{5,15}")) return null;
		int h = hash(airline + code.toUpperCase());
		int passengers = 1 + h % 3;
		int n = CITIES.length;
		String route = CITIES[h % n] + " - " + CITIES[(h % n + 1 + h / n % (n - 1)) % n];
		return new Object[] { route, passengers, passengers * (350000L + h % 120 * 10000L) };
	}

	private static final String[][] FINE_REGIONS = { { "45", "77", "г. Москве" }, { "40", "78", "г. Санкт-Петербургу" },
			{ "46", "50", "Московской области" }, { "65", "66", "Свердловской области" }, { "03", "23", "Краснодарскому краю" } };

	/** A fine's recipient region {okato prefix, region code, name}: from the OKATO, else from a 20-digit UIN 188101RR...; null if unknown. */
	static String[] fineRegion(String post, String okato)
	{
		for (String[] r : FINE_REGIONS)
			if (okato != null ? okato.startsWith(r[0]) : post.length() == 20 && post.startsWith("188101") && post.startsWith(r[1], 6))
				return r;
		return null;
	}

	/** The fine on a post number, in kopecks: 500 to 5000 roubles. */
	static long fineAmount(String post)
	{
		return (5 + hash(post) % 46) * 10000L;
	}

	static void writeFineRecipients(StandInServer.Out out, String[] region, String okato)
	{
		String[] units = { "ГИБДД", "ЦАФАП ГИБДД" };
		out.open("infos");
		for (int i = 0; i < units.length; i++)
			out.leaf("info", "", "to_name_f", "УФК по " + region[2] + " (" + units[i] + ")", "subdivision", units[i] + " по " + region[2],
					"cre", "4010181080000001" + region[1] + i + "1", "rec_bik", "04" + region[1] + "83001", "kbk", "1881163000001600014" + i,
					"inn", "77" + region[1] + "04911" + i, "kpp", region[1] + "0101001", "okato", okato != null ? okato : region[0] + "000000");
		out.close("infos");
	}

	/** A loan's debt before any payment, in kopecks, drawn from the contract number. */
	static long debt(String contract)
	{
		return 50000L + hash(contract) % 1000 * 1000L;
	}

	/** Courier delivery days per city of qiwi.card.RegionCatalog (region, city, days; 0: no courier there). */
	private static final int[][] DELIVERY = { { 77, 7701, 2 }, { 77, 7702, 3 }, { 78, 7801, 3 }, { 78, 7802, 0 }, { 50, 5001, 4 },
			{ 50, 5002, 4 }, { 50, 5003, 0 }, { 66, 6601, 5 }, { 66, 6602, 0 }, { 54, 5401, 0 }, { 54, 5402, 0 }, { 16, 1601, 5 },
			{ 16, 1602, 7 }, { 23, 2301, 5 }, { 23, 2302, 7 } };

	/** Cities of a region that a card can be delivered to by that way (key 0 courier, else post) and how long it takes. */
	static void writeDelivery(StandInServer.Out out, int region, String key)
	{
		for (int[] d : DELIVERY)
			if (d[0] == region && (d[2] > 0 || !"0".equals(key)))
				out.leaf("item", "", "city", d[1], "delivery_period", "0".equals(key) ? String.valueOf(d[2]) : "10-14");
	}

	/** Contact pick-up points: {name, code}. */
	static final String[][] CONTACT_POINTS = { { "Россия", "RU" }, { "Армения", "AM" }, { "Азербайджан", "AZ" }, { "Грузия", "GE" },
			{ "Казахстан", "KZ" }, { "Киргизия", "KG" }, { "Молдова", "MD" }, { "Таджикистан", "TJ" }, { "Узбекистан", "UZ" },
			{ "Украина", "UA" } };

	/** Luhn check digit test of a card number. */
	static boolean luhn(String pan)
	{
		if (pan == null || !pan.matches("\\d{12,19}")) return false;
		int sum = 0;
		for (int i = 0; i < pan.length(); i++)
		{
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		return sum % 10 == 0;
	}

	/** A new card number with that prefix and a valid check digit. */
	static String newPan(String prefix)
	{
		StringBuilder pan = new StringBuilder(prefix);
		while (pan.length() < 15) pan.append(StandInServer.RANDOM.nextInt(10));
		for (int d = 0;; d++)
			if (luhn(pan.toString() + d)) return pan.append(d).toString();
	}
}
