package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qiwi.Emulator.balance;
import static qiwi.Emulator.command;
import static qiwi.Emulator.dismiss;
import static qiwi.Emulator.item;
import static qiwi.Emulator.text;
import static qiwi.Emulator.type;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

import app.payment.AuthScreens;
import app.payment.CardTransferRequest;
import ui.ChoiceList;

/** Paying a provider, favourites, payment reports (against the stand-in's seeded demo account). */
public class PaymentTest
{
	/** The code's errors for an empty amount and an unfilled field; the fee is shown and debited. */
	@Test
	public void paysAMobileOperatorWithItsFee() throws Exception
	{
		Emulator.signIn();
		// The balance is read before the form opens; balance() ends on the main menu.
		long before = balance("RUB");
		ChoiceList form = openTele2();
		Emulator.command(AuthScreens.payCommand);
		dismiss("Укажите сумму");
		type(form, 3, "100");
		// 2% of 100.00 is 2.00, below the 10.00 minimum, so 100.00 + 10.00 = 110.00 is debited.
		assertTrue(text(form), text(form).contains("Сумма к списанию: | 110.00 RUB | Комиссия: 2.0%. Не менее 10.00 RUB"));
		Emulator.command(AuthScreens.payCommand);
		// The phone field is still empty, so the amount alone does not pass.
		dismiss("Неверно указан реквизит: \"Номер телефона\"");
		type(form, 1, "9771234567");
		Emulator.command(AuthScreens.payCommand);
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Сумма к списанию: = 110.00 RUB"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		// 110.00 RUB is 11000 kopecks.
		assertEquals(before - 11000, balance("RUB"));
	}

	/** Paying from the USD wallet shows the cross rate and debits the converted total (1 USD = 75.50 RUB). */
	@Test
	public void paysFromAnotherCurrencyAtTheCrossRate() throws Exception
	{
		Emulator.signIn();
		long before = balance("USD");
		ChoiceList form = openTele2();
		type(form, 1, "9771234567");
		type(form, 3, "100");
		// The currency picker is the item after the "Способ оплаты" label.
		form.focus(form.getItem(form.items.indexOf(item("Способ оплаты")) + 1));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("Способ оплаты");
		Emulator.choose(item("USD").getText());
		// 110.00 RUB / 75.50 = 1.4569… shows as 1.45 USD, cut, not rounded.
		Emulator.waitUntil(() -> text(form).contains("Сумма к списанию: | 1.45 USD"), 10000);
		// 1 / 75.50 = 0.0132… shows as 0.01.
		assertTrue(text(form), text(form).contains("Справочный курс:  | 1.00 RUB = 0.01 USD"));
		Emulator.command(AuthScreens.payCommand);
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Сумма к списанию: = 1.45 USD"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		// 1.45 USD is 145 cents.
		assertEquals(before - 145, balance("USD"));
	}

	/** List (get-ab), save from the form, kept in the record store over a restart, pay from it, delete. */
	@Test
	public void savesPaysAndDeletesAFavourite() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Избранное");
		Emulator.waitFor("Избранное");
		Emulator.command(command("Обновить"));
		// The seeded favourites must be loaded before one is chosen.
		Emulator.waitForText("Мой МТС (МТС)");
		Emulator.choose("Мой штраф"); // its date, saved on the web site, is shorter than the date field's mask
		Emulator.waitForText("01.02." + Calendar.getInstance().get(Calendar.YEAR)); // the rest as the form starts
		ChoiceList form = openTele2();
		type(form, 1, "9771234567");
		type(form, 3, "50");
		Emulator.payAsFavourite(form, "Мой Tele2");
		CardTransferRequest.getInstance().execute(null); // the start-up task reads the "favorites" store again
		Emulator.signIn();
		Emulator.choose("Избранное");
		// The favourite must survive the store being read again.
		Emulator.waitForText("Мой Tele2 (Tele2)");
		Emulator.choose("Мой Tele2");
		// The saved digits come back in the phone field's mask.
		assertTrue(text(Emulator.waitFor("Tele2")).contains("Мой Tele2 | Номер телефона: | (977)123-45-67"));
		Emulator.command(AuthScreens.payCommand);
		Emulator.waitFor("Visa QIWI Wallet");
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		Emulator.signIn();
		Emulator.choose("Избранное");
		Emulator.waitFor("Избранное");
		Emulator.focus("Мой Tele2");
		Emulator.command(command("Удалить"));
		Emulator.waitForText("Удалить платеж \"Мой Tele2\"?");
		Emulator.command(AuthScreens.yesCommand);
		// Waits for the list to be reloaded without the deleted entry, the seeded one still there.
		Emulator.waitUntil(() -> "Избранное".equals(Emulator.screen().getTitle())
				&& text(Emulator.screen()).contains("Мой МТС") && !text(Emulator.screen()).contains("Мой Tele2"), 10000);
	}

	/** Today's refused payment with its status and error; a chosen period. */
	@Test
	public void reportsPaymentsWithTheirDetails() throws Exception
	{
		Emulator.signIn();
		ChoiceList form = openTele2();
		type(form, 1, "9771234567");
		type(form, 3, "20000");
		Emulator.command(AuthScreens.payCommand);
		Emulator.waitFor("Visa QIWI Wallet");
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж не отправлен");
		report("Сегодня");
		// Chosen by its full row text, found by amount and provider.
		Emulator.choose(item("Tele2 20000.00 RUB").getText());
		String details = text(Emulator.waitFor("Visa QIWI Wallet"));
		assertTrue(details, details.contains("Статус: = Не проведен | Ошибка: = ")
				&& details.contains("Номер счета: = 9771234567 | Дата: = "));
		Emulator.signIn();
		Emulator.choose("Отчеты");
		ChoiceList reports = Emulator.waitFor("Отчеты");
		// Two days back, so the period holds the seeded МТС payment but not today's.
		String day = new SimpleDateFormat("dd.MM.yyyy").format(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		// Fields 5 and 7 are the period's start and end, both set to that day.
		Emulator.fill(5, day);
		Emulator.fill(7, day);
		reports.focus(Emulator.focus("За период"));
		Emulator.press(Emulator.FIRE);
		String period = text(Emulator.waitFor("Отчет"));
		assertTrue(period, period.startsWith("Отчет | " + day) && period.endsWith("МТС 100.00 RUB"));
	}

	/** Opens Tele2 (2% fee, at least 10.00) from the catalogue. */
	private static ChoiceList openTele2() throws Exception
	{
		Emulator.openProvider("Сотовая связь", "Tele2");
		return Emulator.waitFor("Tele2");
	}

	private static void report(String period) throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Отчеты");
		Emulator.waitFor("Отчеты");
		Emulator.choose(period);
		Emulator.waitFor("Отчет");
	}

}
