package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qiwi.Emulator.*;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.MenuScreen;

/** Transfers and payments with their own forms, from the catalogue ("Оплата услуг") to the stand-in. */
public class TransfersTest
{
	/** Rennora with a card: the card's sender and saved recipients, a new recipient (no name first; begun again) and a country, amount and fee. */
	@Test
	public void rennoraTransfer() throws Exception
	{
		// Only the log written after this point is searched, so entries from earlier tests cannot
		// match.
		int mark = log().length(); // what the stand-in logs from here on
		open("Денежные переводы", "Rennora", "ЮНИСТРИМ");
		command(AuthScreens.nextItemCommand);
		choose("С картой Rennora");
		focus("   ");
		type("1234567890123456");
		choose("Далее");
		waitForText("Иванов | Имя отправителя: | Иван");
		choose("Далее");
		waitForText("Петр Петрович Петров");
		choose("Новый получатель");
		choose("Далее");
		// A new recipient with no surname is refused.
		mistake("Неверно указан реквизит: \"Фамилия получателя\"");
		choose("Россия");
		choose("Казахстан");
		command(MenuScreen.goBackCommand); // another new recipient starts from Russia again
		choose("Новый получатель");
		fill(1, "Сидоров");
		fill(3, "Олег");
		choose("Россия");
		choose("Казахстан");
		choose("Далее");
		ready("Сумма к зачислению");
		focus("0.00");
		type("1000");
		// 2.5% of 1000.00 is 25.00, below the 50.00 minimum, so 50.00 is added.
		waitForText("1000.00 RUB | Сумма к списанию: | 1050.00 RUB | Комиссия: 2.5%. Не менее 50.00 RUB");
		pay();
		// The patronymic was never filled in, so it is sent empty.
		assertTrue(log().substring(mark), log().substring(mark).contains("{=481, card=1234567890123456, rem-sname=Иванов, rem-fname=Иван, "
				+ "rem-pname=Иванович, rec-sname=Сидоров, rec-fname=Олег, rec-pname=, rec-id=}"));
	}

	/** To another wallet by phone number, in dollars: no number first, then the transfer; the roubles pay for it. */
	@Test
	public void walletTransfer() throws Exception
	{
		long before = balance("RUB");
		open("Денежные переводы", "Перевод на кошелек", "Перевести в валюте");
		choose("RUB");
		choose("USD");
		focus("0.00");
		type("2");
		// At 75.50 roubles to the dollar with no fee, 2.00 USD costs 151.00 RUB, debited as 15100
		// kopecks.
		waitForText("2.00 USD | Сумма к списанию: | 151.00 RUB");
		command(AuthScreens.payCommand);
		mistake("Неверно указан реквизит: \"Номер кошелька\"");
		focus("+");
		type("79007654321");
		pay();
		assertEquals(before - 15100, balance("RUB"));
	}

	/** PFP: a short account number, then the payment with the form's hidden fields. */
	@Test
	public void pfpPayment() throws Exception
	{
		int mark = log().length(); // what the stand-in logs from here on
		open("Погашение кредитов", "Платеж ПФП", "Номер счета");
		focus("   ");
		type("123");
		focus("0.00");
		type("500");
		command(AuthScreens.payCommand);
		mistake("Неверно указан реквизит: \"Номер счета\"");
		type("456789");
		pay();
		assertTrue(log().substring(mark), log().substring(mark).contains("{account_type=1, pay_type=3005, oper_type=1, pfp=79001234567"));
	}

	/**
	 * A Visa virtual card in dollars: the dollar tariff and the rate once the currency is chosen, no amount
	 * first, the card by SMS; the source chosen on the form (roubles) is the one the confirmation shows and the one debited.
	 */
	@Test
	public void visaCard() throws Exception
	{
		int mark = log().length(); // what the stand-in logs from here on
		long roubles = balance("RUB"), dollars = balance("USD");
		open("Банковские карты", "Visa Virtual", "Номер телефона: | +79001234567");
		command(AuthScreens.payCommand);
		mistake("Укажите сумму");
		focus("0.00");
		type("10");
		// 2.5% of 10.00 is 0.25, so the 25.00 minimum applies, giving 35.00.
		waitForText("10.00 RUB | Сумма к списанию: | 35.00 RUB | Комиссия: 2.5%. Не менее 25.00 RUB");
		// Kopecks shown as roubles with two decimals: 123405 gives 1234.05 RUB.
		String source = String.format("%d.%02d RUB", roubles / 100, roubles % 100); // the rouble balance, the default source
		choose("Рубли");
		choose("Доллары США");
		// 2.5% of 10.00 USD is 0.25, raised to the 1.00 minimum. The 11.00 USD at 75.50 makes
		// 830.50 RUB.
		waitForText("10.00 USD | Сумма к списанию: | 830.50 RUB | Комиссия: 2.5%. Не менее 1.00 USD | Валюта карты | "
				+ "Доллары США | Справочный курс:  | 1.00 USD = 75.50 RUB | Способ оплаты | " + source);
		command(AuthScreens.payCommand);
		assertTrue(text(waitForText("Транзакция")).contains("Способ оплаты: = " + source));
		command(AuthScreens.payConfirmCommand);
		waitForText("Платеж успешно отправлен");
		assertTrue(log().substring(mark), log().substring(mark).contains("SMS to +79001234567: Карта Visa Virtual 427655"));
		assertEquals(roubles - 83050, balance("RUB"));
		// The dollar balance is untouched because the form's rouble source pays.
		assertEquals(dollars, balance("USD"));
	}

	/** A debt: asked with no contract, then asked for a contract (less the insurance), then paid. */
	@Test
	public void debtPayment() throws Exception
	{
		open("Штрафы и задолженности", "Проверка и оплата задолженности", "Номер договора");
		choose("Узнать задолженность");
		mistake("Неверно указан реквизит: \"Номер договора\"");
		type("12345678");
		final ChoiceList form = screen();
		choose("Узнать задолженность");
		// Waits until the form has been replaced and no wait screen remains.
		waitUntil(() -> screen() != form && ChoiceList.findScreen(90) == null, 20000);
		command(MenuScreen.okCommand);
		waitForText("Сумма к зачислению: | 3544.20 RUB");
		choose("Оплатить страховку");
		// The insurance adds 35.80. The 1% fee on 3580.00 is 35.80, above its 10.00 minimum,
		// giving 3615.80.
		waitForText("Сумма к зачислению: | 3580.00 RUB | Сумма к списанию: | 3615.80 RUB");
		pay();
	}

	/** Opens a provider of a catalogue group and waits for its form (the requests it sends done: no wait screen). */
	private static void open(String group, String provider, String text) throws Exception
	{
		openProvider(group, provider);
		// Checked twice, 200 ms apart, so that a wait screen coming up just after the first match
		// is not missed.
		for (int i = 0; i < 2; i++)
		{
			Thread.sleep(200);
			waitUntil(() -> ChoiceList.findScreen(90) == null && describe(screen()).contains(text), 20000);
		}
	}

	/** The code's message on a mistake, then OK. */
	private static void mistake(String message) throws Exception
	{
		waitForText(message);
		command(MenuScreen.okCommand);
	}
}
