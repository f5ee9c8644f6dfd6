/*
 * Stand-in for the wallet's real server, for local runs and tests.
 * The wallet's state (accounts, balances, payments, favourites, bills, cards, codes "sent by SMS",
 * which it prints to its log instead) and every XML command of the client, answered from that state.
 */
package standin;

import standin.StandInServer.Node;
import standin.StandInServer.Out;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Wallet
{
	/** A request refused: its result-code and message. */
	static final class Fail extends RuntimeException
	{
		final int code;

		Fail(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	static final class Account implements Serializable
	{
		final String phone;
		String password;
		final Set<String> tokens = new HashSet<String>();
		final Map<Integer, Long> balances = new TreeMap<Integer, Long>();
		final List<Payment> payments = new ArrayList<Payment>();
		final List<Favourite> favourites = new ArrayList<Favourite>();
		final List<Card> cards = new ArrayList<Card>();

		Account(String phone)
		{
			this.phone = phone;
		}
	}

	/** A report entry: amount in the provider's currency, total debited in the source's. */
	static final class Payment implements Serializable
	{
		long id, time, amount, total;
		int provider, currency, fromCurrency, status = 60, error;
		String providerName, account, source, comment;
		boolean incoming;
	}

	static final class Favourite implements Serializable
	{
		int id, provider, currency;
		long amount;
		String title;
		final Map<String, String> extras = new LinkedHashMap<String, String>();
	}

	/** A bill from issuer to payer; status 50 issued, 60 paid, 160 rejected, 161 cancelled. */
	static final class Bill implements Serializable
	{
		int id, currency, status = 50;
		long amount, time;
		String txn, issuer, payer, comment;
	}

	/** A card: qvc (virtual, on the wallet), qvp (plastic), vvc (Visa virtual with its own balance). */
	static final class Card implements Serializable
	{
		String type, id, pan, exp, cvv, name, doc, addr, alias, post, deleted, txn, status = "2";
		long created = System.currentTimeMillis(), balance;
		int currency = 643;
		final List<CardTxn> txns = new ArrayList<CardTxn>();
	}

	static final class CardTxn implements Serializable
	{
		long time, amount;
		String account, comment, auth = String.valueOf(100000 + StandInServer.RANDOM.nextInt(900000));

		CardTxn(long amount, String account, String comment)
		{
			this.time = System.currentTimeMillis();
			this.amount = amount;
			this.account = account;
			this.comment = comment;
		}
	}

	/** A code sent by SMS: kind confirmation (sign-up), auth (sign-in), restore (password). */
	static final class Code implements Serializable
	{
		String kind, id, phone, sms;
		long time = System.currentTimeMillis();
	}

	/** A Rennora card or an Anelik remitter: pin, sender's names, saved recipients. */
	static final class Contacts implements Serializable
	{
		String pin;
		String[] names;
		final List<String[]> recipients = new ArrayList<String[]>();
	}

	static final class State implements Serializable
	{
		final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
		final List<Bill> bills = new ArrayList<Bill>();
		final Map<String, Code> codes = new HashMap<String, Code>();
		final Set<String> paid = new HashSet<String>();
		final Map<String, Long> debtsPaid = new HashMap<String, Long>();
		final Map<String, Contacts> rennora = new HashMap<String, Contacts>(), anelik = new HashMap<String, Contacts>();
		final List<String> feedback = new ArrayList<String>();
		int nextId = 1000;
	}

	/** Commands answered without a valid token. */
	private static final Set<String> OPEN = new HashSet<String>(Arrays.asList("oauth-token", "feedback-send", "check-user",
			"pwd-restore-with-sms", "get-provider-info", "get-cross-rates", "get-contact-countries", "qvc-get-regions", "get-card-type"));
	private static final Set<String> ENVELOPE = new HashSet<String>(Arrays.asList("token", "imei", "CELL-ID", "client-software"));
	private static final long DAY = 24 * 3600 * 1000L;
	static final String DEMO_PHONE = "79001234567", DEMO_PASSWORD = "demo1234";

	private final File stateFile;
	private final String lastVersion, configId;
	private State st = new State();

	Wallet(String stateFile, String lastVersion, String configId) throws Exception
	{
		this.stateFile = stateFile == null ? null : new File(stateFile);
		this.lastVersion = lastVersion;
		this.configId = configId;
		if (this.stateFile != null && this.stateFile.exists())
		{
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(this.stateFile)))
			{
				st = (State) in.readObject();
			}
			StandInServer.log("state read from " + stateFile + ": " + st.accounts.size() + " accounts");
		}
		else seed();
		if (st.accounts.containsKey(DEMO_PHONE))
			StandInServer.log("demo account: phone " + DEMO_PHONE + ", password " + st.accounts.get(DEMO_PHONE).password);
	}

	static String failure(int code, String message)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + new Out().open("response").leaf("result-code", code, "message", message)
				.close("response");
	}

	/** Answers one request document; the state is saved after it when a state file was given. */
	synchronized String serve(Node document)
	{
		Node request = document.child("request");
		String type = request == null ? null : request.text("request-type");
		Map<String, String> x = request == null ? new HashMap<String, String>() : request.extras(new LinkedHashMap<String, String>());
		Account me = request == null ? null : owner(request.text("terminal-id"), x.get("token"));
		x.keySet().removeAll(ENVELOPE);
		String answer;
		try
		{
			if (type == null) throw new Fail(300, "Запрос не распознан");
			if (me == null && !OPEN.contains(type)) throw new Fail(150, "Требуется вход: токен недействителен");
			Out out = new Out().open("response").leaf("result-code", 0);
			run(type, request, x, me, out);
			if (me != null && !type.equals("ping")) writeBalances(out, me);
			if (me != null) out.leaf("lk-status", "1" + (waitingBill(me) ? "1" : "0"));
			if (configId != null) out.leaf("cfg-id", configId);
			String version = System.getProperty("standin.last-ver", lastVersion); // the property: --last-ver for a stand-in in a test's JVM
			if (version != null) out.leaf("last-ver", version);
			answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + out.close("response");
			StandInServer.log(type + " " + (me != null ? me.phone : "-") + ": ok " + x);
		}
		catch (RuntimeException e)
		{
			Fail f = e instanceof Fail ? (Fail) e : new Fail(300, "Ошибка сервера: " + e);
			answer = failure(f.code, f.getMessage());
			StandInServer.log(type + " " + (me != null ? me.phone : "-") + ": " + f.code + " " + f.getMessage() + " " + x);
		}
		if (stateFile != null) save();
		return answer;
	}

	private void run(String type, Node rq, Map<String, String> x, Account me, Out out)
	{
		switch (type)
		{
			case "ping":
				writeBalances(out, me);
				out.open("qvc");
				for (Card c : me.cards)
					if (c.type.equals("qvc") && c.status.equals("2")) out.leaf("qvc_bal", "", "cur", c.currency);
				out.close("qvc");
				return;
			case "oauth-token":
				oauth(rq, out);
				return;
			case "pwd-change":
				if (!String.valueOf(x.get("old_password")).equals(me.password)) throw new Fail(150, "Неверный текущий пароль");
				me.password = required(x, "new_password", "Новый пароль");
				if ("1".equals(x.get("invalidate_all_tokens"))) me.tokens.clear();
				return;
			case "pwd-restore-with-sms":
				restore(rq, x, out);
				return;
			case "check-user":
				Account user = st.accounts.get(phone(x.get("phone")));
				out.leaf("p", user != null && user.password != null ? "1" : "0");
				return;
			case "feedback-send":
				st.feedback.add(x.toString());
				StandInServer.log("feedback (type " + x.get("type") + ") from " + x.get("phone") + " <" + x.get("email") + ">: "
						+ required(x, "message", "Сообщение"));
				return;
			case "get-provider-info":
				Catalog.provider((int) number(rq.text("pid"))).write(out);
				return;
			case "get-cross-rates":
				rates(x, out);
				return;
			case "pay":
				pay(rq, x, me, out);
				return;
			case "get-payments-report":
				report(rq, me, out);
				return;
			case "get-ab":
			case "add-ab-item":
			case "del-ab-item":
				favourites(type, rq, me, out);
				return;
			case "month-list-bill":
			case "new-bill":
			case "change-bill":
			case "cancel-bill":
				bills(type, rq, x, me, out);
				return;
			case "get-card-type":
				String pan = digits(x.get("pan"));
				String brand = pan.startsWith("4") ? "VISA" : pan.matches("5[1-5].*|2[2-7].*") ? "MASTERCARD"
						: pan.matches("(50|5[6-9]|6).*") ? "MAESTRO" : "OTHER";
				if (!Catalog.luhn(pan)) throw new Fail(5, "Неверный номер карты");
				if ("mc".equals(x.get("type")) && !brand.equals("MASTERCARD") && !brand.equals("MAESTRO"))
					throw new Fail(805, "Карта не MasterCard/Maestro");
				out.leaf("card-type", brand);
				return;
			case "get-ogv-info":
				fine(x, out);
				return;
			case "get-anelik-info":
			case "get-rennora-info":
				contacts(type.equals("get-anelik-info"), x, out);
				return;
			case "get-contact-countries":
				out.open("list");
				for (int i = 0; i < Catalog.CONTACT_POINTS.length; i++)
					out.leaf("item", "", "index", i + 1, "name", Catalog.CONTACT_POINTS[i][0], "code", Catalog.CONTACT_POINTS[i][1]);
				out.close("list");
				return;
			case "qvc-get-regions":
				Catalog.writeDelivery(out, (int) number(x.get("region_id")), x.get("key"));
				return;
			default:
				if (type.startsWith("qvc-") || type.startsWith("vvc-"))
				{
					cards(type, x, me, out);
					return;
				}
				throw new Fail(300, "Команда " + type + " не поддерживается");
		}
	}

	// ---- accounts and sign-in

	private Account owner(String phone, String token)
	{
		Account a = st.accounts.get(phone(phone));
		return a != null && token != null && a.tokens.contains(token) ? a : null;
	}

	private Account account(String phone)
	{
		Account a = st.accounts.get(phone);
		if (a == null)
		{
			st.accounts.put(phone, a = new Account(phone));
			a.balances.put(643, 0L);
			StandInServer.log("new account " + phone);
		}
		return a;
	}

	/** oauth-token: send-confirmation-code then new-password (sign-up or new password), or password then code + vcode. */
	private void oauth(Node rq, Out out)
	{
		String phone = phone(rq.text("phone"));
		if (phone.length() < 11) throw new Fail(4, "Неверный номер телефона");
		Account a = st.accounts.get(phone);
		if ("true".equals(rq.text("send-confirmation-code")))
			out.leaf("confirmation-id", newCode("confirmation", phone, "код подтверждения").id);
		else if (rq.child("password") != null)
		{
			if (a == null || a.password == null || !a.password.equals(rq.text("password")))
				throw new Fail(150, "Неверный номер телефона или пароль");
			out.leaf("code", newCode("auth", phone, "код для входа").id);
		}
		else if (rq.child("vcode") != null)
			out.leaf("access-token", token(account(takeCode("auth", rq.text("code"), rq.text("vcode"), phone).phone)));
		else if (rq.child("new-password") != null)
		{
			String password = rq.text("new-password");
			if (password.length() < 4) throw new Fail(300, "Пароль короче 4 знаков");
			Account owner = account(takeCode("confirmation", rq.text("confirmation-id"), rq.text("confirmation-code"), phone).phone);
			owner.password = password;
			out.leaf("access-token", token(owner));
		}
		else throw new Fail(300, "Не указан способ входа");
	}

	/** pwd-restore-with-sms: phase 1 sends a code and gives sms_id, phase 2 sets the new password. */
	private void restore(Node rq, Map<String, String> x, Out out)
	{
		String phone = phone(rq.text("terminal-id"));
		if (!st.accounts.containsKey(phone)) throw new Fail(298, "Кошелек " + phone + " не найден");
		if (x.get("sms_id") == null)
		{
			out.leaf("sms_id", newCode("restore", phone, "код для смены пароля").id);
			return;
		}
		takeCode("restore", x.get("sms_id"), x.get("sms_code"), phone);
		st.accounts.get(phone).password = required(x, "new_password", "Новый пароль");
	}

	private String token(Account a)
	{
		String token = hex(20);
		a.tokens.add(token);
		return token;
	}

	private Code newCode(String kind, String phone, String what)
	{
		Code c = new Code();
		c.kind = kind;
		c.id = hex(8);
		c.phone = phone;
		c.sms = String.valueOf(100000 + StandInServer.RANDOM.nextInt(900000));
		st.codes.put(c.id, c);
		sms(phone, "Ваш " + what + ": " + c.sms);
		return c;
	}

	private Code takeCode(String kind, String id, String sms, String phone)
	{
		Code c = id == null ? null : st.codes.get(id);
		if (c == null || !c.kind.equals(kind) || !c.phone.equals(phone) || System.currentTimeMillis() - c.time > 15 * 60000L)
			throw new Fail(151, "Код устарел, запросите новый"); // 151: the code the client's /errorcodes names
		if (!c.sms.equals(sms == null ? null : sms.trim())) throw new Fail(151, "Неверный код подтверждения");
		st.codes.remove(id);
		return c;
	}

	private static void sms(String phone, String text)
	{
		// Every text goes to the log and none reaches a phone, unlike the real server. That covers
		// sign-in and restore codes and also top-up notices, bill alerts and new card numbers with
		// their CVV2.
		StandInServer.log("SMS to +" + phone + ": " + text);
	}

	// ---- payments

	/** pay: a check (an account's details: debt, booking) or an auth (the payment itself, once per transaction-number). */
	private void pay(Node rq, Map<String, String> x, Account me, Out out)
	{
		Node check = rq.child("check"), auth = rq.child("auth"), payment = (check != null ? check : auth != null ? auth : rq).child("payment");
		Node to = payment == null ? null : payment.child("to");
		if (to == null) throw new Fail(300, "Нет получателя платежа");
		Catalog.Provider provider = Catalog.provider((int) number(to.text("service-id")));
		String account = to.text("account-number") == null ? "" : to.text("account-number");
		if (check != null)
		{
			out.open("payment", "result-code", 0);
			for (Map.Entry<String, String> e : check(provider.id, account).entrySet()) out.leaf("extra", e.getValue(), "name", e.getKey());
			out.close("payment");
			return;
		}
		long txn = number(payment.text("transaction-number"));
		Payment p = null;
		for (Payment old : me.payments)
			if (old.id == txn && !old.incoming) p = old;
		if (p == null)
		{
			Node from = payment.child("from");
			p = new Payment();
			p.id = txn;
			p.time = System.currentTimeMillis();
			p.provider = provider.id;
			p.providerName = provider.name;
			p.account = account;
			p.amount = amount(to.text("amount"));
			p.currency = Catalog.currency(to.text("ccy"));
			String source = from == null ? "7" : String.valueOf(from.text("service-id"));
			p.fromCurrency = from == null || Catalog.currency(from.text("ccy")) == 0 ? p.currency : Catalog.currency(from.text("ccy"));
			p.source = source.matches("\\d+") && !source.equals("7") ? "Счет мобильного телефона" : "Кошелек " + currencyName(p.fromCurrency);
			p.comment = x.get("comment");
			try
			{
				apply(me, provider, p, x);
			}
			catch (Fail f)
			{
				p.status = 160;
				p.error = f.code;
				p.total = 0;
				StandInServer.log("payment " + txn + " refused: " + f.code + " " + f.getMessage());
			}
			me.payments.add(p);
		}
		out.leaf("payment", "", "transaction-number", txn, "status", p.status, "result-code", p.error, "final-status", true,
				"fatal-error", p.error != 0);
	}

	/** The extras a check answers with: 198 the debt, airlines the booking; others only check the account. */
	private Map<String, String> check(int provider, String account)
	{
		Map<String, String> extras = new LinkedHashMap<String, String>();
		if (provider == Catalog.DEBT)
		{
			long left = debtLeft(account);
			extras.put("sum", StandInServer.money(left));
			extras.put("insurance", StandInServer.money(left / 100));
		}
		else if (Catalog.isAirline(provider))
		{
			Object[] b = booking(provider, account);
			extras.put("route", (String) b[0]);
			extras.put("pas_sum", String.valueOf(b[1]));
			extras.put("sum", StandInServer.money((Long) b[2]));
			extras.put("info", "Бронь " + account.toUpperCase() + ", оплатить до " + date(System.currentTimeMillis() + DAY));
		}
		else if (account.trim().isEmpty()) throw new Fail(5, "Не указан номер счета");
		return extras;
	}

	private long debtLeft(String contract)
	{
		if (!contract.matches("\\d{6,20}")) throw new Fail(5, "Договор " + contract + " не найден");
		Long paid = st.debtsPaid.get(contract);
		return Catalog.debt(contract) - (paid == null ? 0 : paid);
	}

	private Object[] booking(int airline, String code)
	{
		Object[] b = Catalog.booking(airline, code);
		if (b == null || st.paid.contains("booking:" + airline + ":" + code.toUpperCase()))
			throw new Fail(4, "Бронь " + code + " не найдена или уже оплачена"); // a code the client's /errorcodes knows
		return b;
	}

	/** Checks the payment, debits the fee-inclusive total from the wallet (not from a mobile account), then does its work. */
	private void apply(Account me, Catalog.Provider provider, Payment p, Map<String, String> x)
	{
		long[] limits = provider.currencies.get(p.currency);
		if (limits == null) throw new Fail(300, provider.name + ": платежи в валюте " + p.currency + " не принимаются");
		if (p.amount < limits[0]) throw new Fail(241, "Сумма меньше " + StandInServer.money(limits[0]));
		if (p.amount > limits[1]) throw new Fail(242, "Сумма больше " + StandInServer.money(limits[1]));
		Runnable work = prepare(me, provider.id, p, x);
		p.total = p.amount + provider.fee(p.amount);
		if (p.source.startsWith("Кошелек"))
		{
			p.total = Catalog.convert(p.total, p.currency, p.fromCurrency);
			Long balance = me.balances.get(p.fromCurrency);
			if (balance == null || balance < p.total) throw new Fail(220, "Недостаточно средств");
			me.balances.put(p.fromCurrency, balance - p.total);
		}
		work.run();
	}

	/** Validates what a provider's payment needs and gives the work to do once the money is taken. */
	private Runnable prepare(final Account me, int provider, final Payment p, final Map<String, String> x)
	{
		final String account = p.account.trim();
		switch (provider)
		{
			case 1:
			case 2:
			case 3:
			case 42:
			case Catalog.WALLET:
				final String phone = phone(account);
				if (phone.length() < 11 || phone.length() > (provider == Catalog.WALLET ? 15 : 11))
					throw new Fail(4, "Неверный номер телефона " + account);
				if (provider != Catalog.WALLET) return () -> sms(phone, "Ваш счет пополнен на " + StandInServer.money(p.amount) + " руб.");
				if (phone.equals(me.phone)) throw new Fail(300, "Перевод самому себе");
				return () ->
				{
					Account to = account(phone);
					to.balances.merge(p.currency, p.amount, Long::sum);
					record(to, true, p.provider, "Перевод с кошелька", me.phone, p.amount, p.currency, me.phone, p.comment);
				};
			case Catalog.VISA_RUB:
			case Catalog.VISA_USD:
				if (phone(account).length() < 11) throw new Fail(4, "Неверный номер телефона " + account);
				return () ->
				{
					Card c = newCard(me, "vvc", "427655");
					c.currency = p.currency;
					c.balance = p.amount;
					c.txns.add(new CardTxn(p.amount, "Выпуск карты", "Покупка карты"));
					sms(phone(account), "Карта Visa Virtual " + c.pan + ", срок " + c.exp.substring(4, 6) + "/" + c.exp.substring(2, 4) + ", CVV2 " + c.cvv);
				};
			case Catalog.VISA_TOPUP:
				final Card vvc = card(me, "vvc", x.get("card_num_full") != null ? x.get("card_num_full") : account);
				return () -> topUp(vvc, p, "Пополнение с кошелька");
			case 1960:
			case 1963:
			case 21012:
			case 21013:
				if (!Catalog.luhn(account)) throw new Fail(5, "Неверный номер карты");
				final Card target = anyCard(account);
				return () -> topUp(target, p, "Перевод с кошелька " + me.phone);
			case Catalog.DEBT:
				if (p.amount > debtLeft(account)) throw new Fail(242, "Сумма больше задолженности");
				return () -> st.debtsPaid.merge(account, p.amount, Long::sum);
			case Catalog.FINES:
				if (st.paid.contains("fine:" + account)) throw new Fail(801, "Штраф уже оплачен");
				if (p.amount != Catalog.fineAmount(account)) throw new Fail(806, "Сумма не совпадает со штрафом");
				return () -> st.paid.add("fine:" + account);
			case Catalog.PLASTIC:
				return () ->
				{
					Card c = newCard(me, "qvp", "469395");
					c.status = "1";
					c.name = (x.get("from_name_f") + " " + x.get("from_name")).toUpperCase();
					c.doc = x.get("document_number");
					c.post = x.get("from_index");
					c.addr = Stream.of(x.get("from_address_reg"), x.get("from_address_city"), x.get("from_address_street"))
							.filter(v -> v != null && !v.isEmpty()).collect(Collectors.joining(", "));
					c.txns.add(new CardTxn(-p.amount, "Выпуск карты", "Заказ пластиковой карты"));
					StandInServer.log("plastic card ordered for " + me.phone + ": pan " + c.pan + " (activate with qvc-activate)");
				};
			case Catalog.ZKU:
				String period = String.valueOf(x.get("period"));
				if (!period.matches("(0[1-9]|1[0-2])/(0[1-9]|1[0-2])/\\d{4}") || period.substring(0, 2).compareTo(period.substring(3, 5)) > 0)
					throw new Fail(5, "Неверный период " + period);
				return () -> { };
			case 1130:
			case 1131:
			case 1132:
				if ("1".equals(x.get("account_type")) && !Catalog.luhn(account)) throw new Fail(5, "Неверный номер карты");
				if ("2".equals(x.get("account_type")) && !account.matches("\\d{20}")) throw new Fail(5, "Неверный номер счета");
				return () -> { };
			case Catalog.CONTACT:
				for (String[] point : Catalog.CONTACT_POINTS)
					if (point[1].equals(account)) return () -> StandInServer.log("Contact transfer to " + point[0] + " for " + x.get("to_name"));
				throw new Fail(5, "Нет пункта выдачи " + account);
			case Catalog.RENNORA:
				return () ->
				{
					if (x.get("card") == null || x.get("card").isEmpty()) return;
					Contacts k = st.rennora.computeIfAbsent(x.get("card"), key -> new Contacts());
					k.names = new String[] { x.get("rem-sname"), x.get("rem-fname"), x.get("rem-pname") };
					String[] r = { String.valueOf(k.recipients.size() + 1), x.get("rec-fname"), x.get("rec-pname"), x.get("rec-sname") };
					for (String[] old : k.recipients)
						if (Arrays.asList(old).subList(1, 4).equals(Arrays.asList(r).subList(1, 4))) return;
					k.recipients.add(r);
				};
			default:
				if (Catalog.isAirline(provider))
				{
					if (p.amount != (Long) booking(provider, account)[2]) throw new Fail(806, "Сумма не совпадает со стоимостью брони");
					return () -> st.paid.add("booking:" + p.provider + ":" + account.toUpperCase());
				}
				if (account.isEmpty()) throw new Fail(5, "Не указан номер счета");
				return () -> { };
		}
	}

	private void topUp(Card card, Payment p, String comment)
	{
		if (card == null) return;
		long amount = Catalog.convert(p.amount, p.currency, card.currency);
		card.balance += amount;
		card.txns.add(new CardTxn(amount, p.account, comment));
	}

	private Payment record(Account a, boolean incoming, int provider, String name, String account, long amount, int currency,
			String source, String comment)
	{
		Payment p = new Payment();
		p.id = st.nextId++;
		p.time = System.currentTimeMillis();
		p.incoming = incoming;
		p.provider = provider;
		p.providerName = name;
		p.account = account;
		p.amount = p.total = amount;
		p.currency = p.fromCurrency = currency;
		p.source = source;
		p.comment = comment;
		a.payments.add(p);
		return p;
	}

	private void report(Node rq, Account me, Out out)
	{
		long today = day(date(System.currentTimeMillis())), from = today, till = Long.MAX_VALUE;
		String period = String.valueOf(rq.text("period"));
		if (period.equals("yesterday")) till = (from = today - DAY) + DAY;
		else if (period.equals("week")) from = today - 6 * DAY;
		else if (period.equals("custom"))
		{
			from = day(rq.text("from-date"));
			till = day(rq.text("to-date")) + DAY;
		}
		else if (!period.equals("today")) throw new Fail(300, "Неизвестный период " + period);
		List<Payment> list = new ArrayList<Payment>(me.payments);
		Collections.reverse(list);
		out.open("p-list");
		for (Payment p : list)
			if (p.time >= from && p.time < till)
				out.leaf("p", "", "d", p.incoming ? "+" : "-", "t", date(p.time), "p", p.providerName, "a", p.account, "s",
						StandInServer.money(p.amount), "to_c", p.currency, "st", p.status, "e", p.error, "rs", StandInServer.money(p.total),
						"from_c", p.fromCurrency, "id", p.id, "p-id", p.provider, "from", p.source, "cmnt", p.comment);
		out.close("p-list");
	}

	private static void rates(Map<String, String> x, Out out)
	{
		List<Integer> codes = new ArrayList<Integer>(Collections.singletonList(643));
		for (String name : String.valueOf(x.get("filter")).split(","))
		{
			int code = Catalog.currency(name);
			if (code == 0) throw new Fail(300, "Неизвестная валюта " + name);
			if (!codes.contains(code)) codes.add(code);
		}
		for (int a : codes)
			for (int b : codes)
				if (a != b)
				{
					double rate = Catalog.rate(a, b);
					out.leaf("rate", "", "from", a, "to", b, "rate", String.valueOf(rate), "rate_qvc", String.valueOf(rate * 1.01));
				}
	}

	// ---- favourites and bills

	private void favourites(String type, Node rq, Account me, Out out)
	{
		Node items = rq.child("item-list");
		Node item = items == null ? null : items.child("item");
		if (type.equals("get-ab"))
		{
			out.open("book-list");
			for (Favourite f : me.favourites)
			{
				out.open("book-item").leaf("id", f.id).leaf("title", f.title).leaf("amount", StandInServer.money(f.amount))
						.leaf("to-cur", f.currency).leaf("prv-id", f.provider);
				for (Map.Entry<String, String> e : f.extras.entrySet()) out.leaf("extra", e.getValue(), "name", e.getKey());
				out.close("book-item");
			}
			out.close("book-list");
			return;
		}
		if (item == null) throw new Fail(300, "Нет элемента item-list/item");
		if (type.equals("del-ab-item"))
		{
			if (!me.favourites.remove(favourite(me, (int) number(item.text.toString().trim())))) throw new Fail(300, "Избранный платеж не найден");
			return;
		}
		int id = (int) number(item.text("id"));
		Favourite f = favourite(me, id);
		if (f == null)
		{
			me.favourites.add(f = new Favourite());
			f.id = st.nextId++;
		}
		f.title = String.valueOf(item.text("title"));
		f.provider = (int) number(item.text("prv"));
		String amount = String.valueOf(item.text("amount"));
		f.amount = amount.matches("-?\\d+([.,]\\d+)?.*") ? amount(amount.split(" ")[0]) : 0;
		f.currency = Catalog.currency(amount.replaceAll("[^A-Za-z]", "")) != 0 ? Catalog.currency(amount.replaceAll("[^A-Za-z]", "")) : 643;
		f.extras.clear();
		f.extras.put("account", String.valueOf(item.text("account")));
		item.extras(f.extras);
		out.open("add-list").leaf("id", f.id).close("add-list");
	}

	private static Favourite favourite(Account me, int id)
	{
		for (Favourite f : me.favourites)
			if (f.id == id) return f;
		return null;
	}

	private void bills(String type, Node rq, Map<String, String> x, Account me, Out out)
	{
		if (type.equals("month-list-bill"))
		{
			out.open("account-list");
			for (int i = st.bills.size() - 1; i >= 0; i--)
			{
				Bill b = st.bills.get(i);
				if (!(me.phone.equals(b.payer) || me.phone.equals(b.issuer)) || b.status != 50 && b.time < System.currentTimeMillis() - 31 * DAY)
					continue;
				out.open("account").leaf("id", b.id).leaf("term-ransaction", b.txn).open("from").leaf("trm-id", b.issuer).leaf("prv", Catalog.WALLET)
						.close("from").open("to").leaf("trm-id", b.payer).close("to").leaf("amount", StandInServer.money(b.amount))
						.leaf("currency", b.currency).open("src").leaf("amount-lk", StandInServer.money(b.amount)).close("src")
						.leaf("bill-date", date(b.time)).leaf("comment", b.comment).leaf("status", b.status)
						.leaf("direct", me.phone.equals(b.payer) ? 1 : 0).close("account");
			}
			out.close("account-list");
			return;
		}
		if (type.equals("new-bill"))
		{
			String payer = phone(x.get("to-account"));
			if (!st.accounts.containsKey(payer)) throw new Fail(298, "Кошелек " + payer + " не найден");
			if (payer.equals(me.phone)) throw new Fail(300, "Счет самому себе");
			for (Bill old : st.bills)
				if (old.issuer.equals(me.phone) && old.txn != null && old.txn.equals(x.get("trm-id"))) return;
			int currency = Catalog.currency(x.get("currency")) != 0 ? Catalog.currency(x.get("currency")) : 643;
			Catalog.rate(currency, 643);
			Bill b = bill(x.get("trm-id"), me.phone, payer, amount(x.get("amount")), currency, x.get("comment"));
			if (b.amount <= 0) throw new Fail(241, "Сумма счета не указана");
			st.bills.add(b);
			if ("1".equals(x.get("ALARM_SMS"))) sms(payer, "Вам выставлен счет " + b.id + " на " + StandInServer.money(b.amount) + " от +" + me.phone);
			if ("1".equals(x.get("ACCEPT_CALL"))) StandInServer.log("call to +" + payer + ": счет " + b.id + " от +" + me.phone);
			return;
		}
		Node list = rq.child("b-list");
		Bill b = null;
		String id = type.equals("cancel-bill") ? (list == null ? null : list.text("id")) : x.get("bill-id");
		for (Bill bill : st.bills)
			if (String.valueOf(bill.id).equals(id) && (me.phone.equals(bill.payer) || me.phone.equals(bill.issuer))) b = bill;
		if (b == null) throw new Fail(300, "Счет " + id + " не найден");
		if (b.status != 50) throw new Fail(300, "Счет " + id + " уже " + (b.status == 60 ? "оплачен" : "отменен"));
		if (type.equals("cancel-bill"))
		{
			b.status = me.phone.equals(b.payer) ? 160 : 161;
			return;
		}
		if (!me.phone.equals(b.payer) || !"accept".equals(x.get("status"))) throw new Fail(300, "Счет может оплатить только плательщик");
		int from = Catalog.currency(x.get("currency")) != 0 ? Catalog.currency(x.get("currency")) : b.currency;
		long debit = Catalog.convert(b.amount, b.currency, from);
		Long balance = me.balances.get(from);
		if (balance == null || balance < debit) throw new Fail(220, "Недостаточно средств");
		me.balances.put(from, balance - debit);
		Account issuer = account(b.issuer);
		issuer.balances.merge(b.currency, b.amount, Long::sum);
		Payment p = record(me, false, Catalog.WALLET, "Оплата счета " + b.id, b.issuer, b.amount, b.currency, "Кошелек " + currencyName(from), b.comment);
		p.total = debit;
		p.fromCurrency = from;
		record(issuer, true, Catalog.WALLET, "Оплата счета " + b.id, me.phone, b.amount, b.currency, me.phone, b.comment);
		b.status = 60;
	}

	private Bill bill(String txn, String issuer, String payer, long amount, int currency, String comment)
	{
		Bill b = new Bill();
		b.id = st.nextId++;
		b.txn = txn;
		b.issuer = issuer;
		b.payer = payer;
		b.amount = amount;
		b.currency = currency;
		b.comment = comment;
		b.time = System.currentTimeMillis();
		return b;
	}

	private boolean waitingBill(Account me)
	{
		for (Bill b : st.bills)
			if (b.status == 50 && me.phone.equals(b.payer)) return true;
		return false;
	}

	// ---- look-ups

	private void fine(Map<String, String> x, Out out)
	{
		String post = digits(x.get("post")), okato = x.get("okato") == null || x.get("okato").trim().isEmpty() ? null : digits(x.get("okato"));
		if (!post.matches("\\d{10,25}")) throw new Fail(801, "Постановление " + x.get("post") + " не найдено");
		if (st.paid.contains("fine:" + post)) throw new Fail(801, "Штраф по постановлению " + post + " уже оплачен");
		day(x.get("post_date"));
		String[] region = Catalog.fineRegion(post, okato);
		if (region == null && okato == null) throw new Fail(800, "Укажите код ОКАТО места нарушения");
		if (region == null) throw new Fail(801, "По ОКАТО " + okato + " постановление не найдено");
		Catalog.writeFineRecipients(out, region, okato);
		out.leaf("amount", StandInServer.money(Catalog.fineAmount(post)));
	}

	/** get-anelik-info (remitent + pin) or get-rennora-info (card): the sender's names and saved recipients. */
	private void contacts(boolean anelik, Map<String, String> x, Out out)
	{
		String id = anelik ? x.get("remitent") : x.get("card");
		Contacts k = id == null ? null : (anelik ? st.anelik : st.rennora).get(id.trim());
		if (k == null) throw new Fail(803, (anelik ? "Отправитель " : "Карта Rennora ") + id + " не найдена");
		if (anelik && !k.pin.equals(x.get("pin"))) throw new Fail(804, "Неверный PIN");
		String[] names = anelik ? new String[] { "from_name", "from_name_f", "from_name_p" } : new String[] { "rem-sname", "rem-fname", "rem-pname" };
		for (int i = 0; i < 3; i++) out.leaf("extra", k.names[i], "name", names[i]);
		out.open("recipients");
		for (String[] r : k.recipients)
		{
			if (anelik)
				out.leaf("recipient", "", "bank", r[0], "to_name", r[1], "to_name_f", r[2], "account", r[3], "to_addr", r[4], "city", r[5],
						"country", r[6], "status", 1, "rec_code", r[3]);
			else out.leaf("recipient", "", "rec-id", r[0], "rec-fname", r[1], "rec-pname", r[2], "rec-sname", r[3]);
		}
		out.close("recipients");
	}

	// ---- cards

	private void cards(String type, Map<String, String> x, Account me, Out out)
	{
		String kind = type.startsWith("vvc-") ? "vvc" : "qvp".equals(x.get("card_type")) ? "qvp" : "qvc";
		switch (type)
		{
			case "vvc-get-cards":
			case "qvc-get-cards":
				for (Card c : me.cards)
				{
					if (!c.type.equals(kind)) continue;
					if (c.status.equals("1") && System.currentTimeMillis() - c.created > 60000) c.status = "4";
					if (kind.equals("vvc"))
						out.leaf("card", "", "id", c.id, "pan", masked(c.pan), "pan_full", c.pan, "exp", c.exp, "bal", StandInServer.money(c.balance));
					else
						out.leaf("qvc", "", "id", c.id, "pan", kind.equals("qvc") ? c.pan : masked(c.pan), "name", c.name, "doc", c.doc, "exp", c.exp,
								"addr", c.addr, "cvv", kind.equals("qvc") ? c.cvv : null, "status", c.status, "deleted", c.deleted, "alias", c.alias,
								"post_number", c.post, "created", date(c.created));
				}
				return;
			case "vvc-resend-sms":
				Card v = card(me, "vvc", x.get("pan_full"));
				if (!v.id.equals(x.get("id")) || !(v.exp.substring(4, 6) + v.exp.substring(2, 4)).equals(x.get("exp")))
					throw new Fail(803, "Карта не найдена");
				sms(me.phone, "Карта Visa Virtual " + v.pan + ", срок " + x.get("exp") + ", CVV2 " + v.cvv);
				return;
			case "vvc-get-payments":
				Card vc = card(me, "vvc", x.get("pan"));
				for (CardTxn t : vc.txns)
					out.leaf("txn", "", "dst", t.account, "cmnt", t.comment, "sum_rur", StandInServer.money(Catalog.convert(t.amount, vc.currency, 643)),
							"sum_ccy", StandInServer.money(t.amount), "card_ccy", currencyName(vc.currency), "auth_dt", date(t.time), "pay_dt", date(t.time));
				return;
			case "qvc-get-payments":
				Card card = card(me, kind, x.get("pan"));
				long from = day(x.get("from")), till = day(x.get("till")) + DAY;
				for (CardTxn t : card.txns)
					if (t.time >= from && t.time < till)
						out.leaf("txn", "", "account", t.account, "amount", (t.amount < 0 ? "" : "+") + StandInServer.money(t.amount), "auth_code", t.auth,
								"comment", t.comment, "date", date(t.time), "error_code", 0, "orig_amount", StandInServer.money(Math.abs(t.amount)),
								"status", 60, "trm_id", "QVC" + card.id);
				return;
			case "qvc-create-free":
			case "qvc-recreate":
				Card active = null;
				for (Card c : me.cards)
				{
					if (type.equals("qvc-recreate") && c.txn != null && c.txn.equals(x.get("transaction-number"))) return;
					if (c.type.equals("qvc") && c.status.equals("2")) active = c;
				}
				if (type.equals("qvc-create-free") && active != null) throw new Fail(300, "У вас уже есть виртуальная карта");
				String name = required(x, "from_name_f", "Имя") + " " + required(x, "from_name", "Фамилия");
				if (active != null) block(active);
				Card c = newCard(me, "qvc", "469395");
				c.name = name.toUpperCase();
				c.doc = x.get("document_number");
				c.addr = x.get("from_address");
				c.txn = x.get("transaction-number");
				sms(me.phone, "Виртуальная карта " + c.pan + ", срок " + c.exp + ", CVV2 " + c.cvv);
				return;
		}
		Card c = type.equals("qvc-activate") ? card(me, "qvp", required(x, "pan", "Номер карты")) : null;
		for (Card card : me.cards)
			if (c == null && card.id.equals(x.get("card_id")) && !card.type.equals("vvc")) c = card;
		if (c == null) throw new Fail(803, "Карта не найдена");
		if (c.status.equals("10")) throw new Fail(300, "Карта закрыта");
		if (type.equals("qvc-block")) block(c);
		else if (type.equals("qvc-rename")) c.alias = required(x, "alias", "Название");
		else if (type.equals("qvc-resend-sms")) sms(me.phone, "Карта " + c.pan + ", срок " + c.exp + (c.type.equals("qvc") ? ", CVV2 " + c.cvv : ""));
		else if (type.equals("qvc-activate"))
		{
			if (c.status.equals("2")) throw new Fail(300, "Карта уже активирована");
			c.status = "2";
		}
		else throw new Fail(300, "Команда " + type + " не поддерживается");
	}

	private static void block(Card c)
	{
		c.status = "10";
		c.deleted = date(System.currentTimeMillis());
	}

	private Card newCard(Account me, String type, String prefix)
	{
		Card c = new Card();
		c.type = type;
		c.id = String.valueOf(st.nextId++);
		c.pan = Catalog.newPan(prefix);
		Calendar exp = Calendar.getInstance();
		exp.add(Calendar.YEAR, 3);
		exp.set(Calendar.DAY_OF_MONTH, exp.getActualMaximum(Calendar.DAY_OF_MONTH));
		c.exp = new SimpleDateFormat(type.equals("vvc") ? "yyyyMMdd" : "MM/yy").format(exp.getTime());
		c.cvv = String.valueOf(100 + StandInServer.RANDOM.nextInt(900));
		me.cards.add(c);
		return c;
	}

	/** One of my cards of that type, by full or masked number (or id). */
	private static Card card(Account me, String type, String pan)
	{
		String wanted = String.valueOf(pan).replace(" ", "");
		for (Card c : me.cards)
			if (c.type.equals(type) && (c.pan.equals(wanted) || masked(c.pan).equals(wanted) || c.id.equals(wanted))) return c;
		throw new Fail(803, "Карта " + pan + " не найдена");
	}

	private Card anyCard(String pan)
	{
		for (Account a : st.accounts.values())
			for (Card c : a.cards)
				if (c.pan.equals(pan) && c.type.equals("vvc")) return c;
		return null;
	}

	private static String masked(String pan)
	{
		return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
	}

	// ---- helpers

	private static void writeBalances(Out out, Account me)
	{
		out.open("balances");
		for (Map.Entry<Integer, Long> b : me.balances.entrySet()) out.leaf("balance", StandInServer.money(b.getValue()), "code", b.getKey());
		out.close("balances");
	}

	private static String required(Map<String, String> x, String name, String title)
	{
		String value = x.get(name);
		if (value == null || value.trim().isEmpty()) throw new Fail(300, "Не заполнено поле \"" + title + "\"");
		return value.trim();
	}

	private static String digits(String s)
	{
		return s == null ? "" : s.replaceAll("\\D", "");
	}

	/** A phone as the wallet keys it: 11 digits with the country code (10 Russian digits get a 7). */
	private static String phone(String s)
	{
		String d = digits(s);
		return d.length() == 10 && d.startsWith("9") ? "7" + d : d.length() == 11 && d.startsWith("8") ? "7" + d.substring(1) : d;
	}

	private static long number(String s)
	{
		try
		{
			return Long.parseLong(String.valueOf(s).trim());
		}
		catch (NumberFormatException e)
		{
			throw new Fail(300, "Не число: " + s);
		}
	}

	/** Money text "1500", "1500.5", "1500,50" in minor units. */
	private static long amount(String s)
	{
		String t = String.valueOf(s).trim().replace(',', '.');
		if (!t.matches("\\d+(\\.\\d{0,2})?")) throw new Fail(241, "Неверная сумма: " + s);
		String[] parts = (t + (t.contains(".") ? "00" : ".00")).split("\\.");
		return Long.parseLong(parts[0]) * 100 + Long.parseLong(parts[1].substring(0, 2));
	}

	private static String currencyName(int code)
	{
		for (int i = 0; i < Catalog.CURRENCY_CODES.length; i++)
			if (Catalog.CURRENCY_CODES[i] == code) return Catalog.CURRENCY_NAMES[i];
		return String.valueOf(code);
	}

	private static String date(long time)
	{
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time);
	}

	/** 00:00 of a day the client sends as dd.MM.yyyy, yyyy-MM-dd or dd/MM/yyyy (a time after it is left out). */
	private static long day(String s)
	{
		for (String format : new String[] { "dd.MM.yyyy", "yyyy-MM-dd", "dd/MM/yyyy" })
		{
			SimpleDateFormat f = new SimpleDateFormat(format);
			f.setLenient(false);
			try
			{
				return f.parse(String.valueOf(s).trim().split(" ")[0]).getTime();
			}
			catch (ParseException e)
			{
				// the next format
			}
		}
		throw new Fail(300, "Неверная дата: " + s);
	}

	private static String hex(int bytes)
	{
		StringBuilder s = new StringBuilder();
		for (byte b : StandInServer.random(bytes)) s.append(String.format("%02x", b));
		return s.toString();
	}

	private void save()
	{
		File tmp = new File(stateFile.getPath() + ".tmp");
		try
		{
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp)))
			{
				out.writeObject(st);
			}
			Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			StandInServer.log("state not saved: " + e);
		}
	}

	/** The demo data: an account with money, history, a favourite, a bill to pay and cards; a second account that bills it. */
	private void seed()
	{
		Account demo = account(DEMO_PHONE), shop = account("79007654321");
		demo.password = DEMO_PASSWORD;
		shop.password = "shop1234";
		demo.balances.put(643, 1500000L);
		demo.balances.put(840, 10000L);
		shop.balances.put(643, 500000L);
		record(demo, true, 0, "Пополнение баланса", "Терминал 1024", 200000, 643, "Терминал", null).time -= DAY;
		record(demo, false, 1, "МТС", "9161234567", 10000, 643, "Кошелек RUB", "Мой телефон").time -= 2 * DAY;
		Favourite f = new Favourite();
		f.id = st.nextId++;
		f.title = "Мой МТС";
		f.provider = 1;
		f.amount = 10000;
		f.currency = 643;
		f.extras.put("account", "9161234567");
		demo.favourites.add(f);
		st.bills.add(bill("1024", shop.phone, demo.phone, 50000, 643, "Оплата заказа 1024"));
		Card qvc = newCard(demo, "qvc", "469395");
		qvc.name = "IVAN IVANOV";
		qvc.doc = "4510123456";
		qvc.addr = "Москва, ул. Тверская, 1";
		qvc.txns.add(new CardTxn(-25000, "ONLINE STORE", "Покупка"));
		newCard(demo, "qvc", "469395").status = "10"; // a card closed long ago: no closing date is kept
		newCard(demo, "qvp", "469395").alias = "Основная";
		Card vvc = newCard(demo, "vvc", "427655");
		vvc.balance = 50000;
		vvc.txns.add(new CardTxn(50000, "Выпуск карты", "Покупка карты"));
		Favourite topUp = new Favourite(); // a card top-up saved on the web site (the phone's form has no card field)
		topUp.id = st.nextId++;
		topUp.title = "Моя Visa";
		topUp.provider = 1960;
		topUp.amount = 10000;
		topUp.currency = 643;
		topUp.extras.put("account", vvc.pan);
		demo.favourites.add(topUp);
		Favourite fine = new Favourite(); // a fine saved on the web site, its date without the year
		fine.id = st.nextId++;
		fine.title = "Мой штраф";
		fine.provider = Catalog.FINES;
		fine.currency = 643;
		fine.extras.put("account", "1000000025");
		fine.extras.put("post_date", "01.02");
		demo.favourites.add(fine);
		Contacts rennora = new Contacts();
		rennora.names = new String[] { "Иванов", "Иван", "Иванович" };
		rennora.recipients.add(new String[] { "1", "Петр", "Петрович", "Петров" });
		st.rennora.put("1234567890123456", rennora);
		Contacts anelik = new Contacts();
		anelik.pin = "1234";
		anelik.names = rennora.names;
		anelik.recipients.add(new String[] { "Anelik Bank", "Саргсян", "Арам", "AM1001", "ул. Абовяна, 10", "Ереван", "Армения" });
		anelik.recipients.add(new String[] { "Anelik Bank", "Мамедов", "Рашид", "AZ2002", "пр. Нефтяников, 5", "Баку", "Азербайджан" });
		st.anelik.put("100200300", anelik);
		StandInServer.log("seeded: " + demo.phone + " (bill from " + shop.phone + ", password shop1234), Rennora card 1234567890123456, "
				+ "Anelik remitter 100200300 PIN 1234");
	}
}
