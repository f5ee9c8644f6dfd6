package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import app.payment.AuthScreens;
import app.payment.CardTransferRequest;
import ui.ChoiceList;
import ui.Component;
import ui.FormItem;
import ui.MenuScreen;

/** Jobs 11-13: paying a provider, favourites, payment reports (against the stand-in's seeded demo account). */
public class PaymentTest
{
	/** Job 11: the code's errors for an empty amount and an unfilled field; the fee is shown and debited. */
	@Test
	public void paysAMobileOperatorWithItsFee() throws Exception
	{
		Emulator.signIn();
		long before = balance("RUB");
		ChoiceList form = openTele2();
		Emulator.command(AuthScreens.payCommand);
		dismiss("Укажите сумму");
		type(form, 3, "100");
		assertTrue(text(form), text(form).contains("Сумма к списанию: | 110.00 RUB | Комиссия: 2.0%. Не менее 10.00 RUB"));
		Emulator.command(AuthScreens.payCommand);
		dismiss("Неверно указан реквизит: \"Номер телефона\"");
		type(form, 1, "9771234567");
		Emulator.command(AuthScreens.payCommand);
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Сумма к списанию: = 110.00 RUB"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		assertEquals(before - 11000, balance("RUB"));
	}

	/** Job 11: paying from the USD wallet shows the cross rate and debits the converted total (1 USD = 75.50 RUB). */
	@Test
	public void paysFromAnotherCurrencyAtTheCrossRate() throws Exception
	{
		Emulator.signIn();
		long before = balance("USD");
		ChoiceList form = openTele2();
		type(form, 1, "9771234567");
		type(form, 3, "100");
		form.focus(form.getItem(form.items.indexOf(item("Способ оплаты")) + 1));
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor("Способ оплаты");
		Emulator.choose(item("USD").getText());
		Emulator.waitUntil(() -> text(form).contains("Сумма к списанию: | 1.45 USD"), 10000);
		assertTrue(text(form), text(form).contains("Справочный курс:  | 1.00 RUB = 0.01 USD"));
		Emulator.command(AuthScreens.payCommand);
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Сумма к списанию: = 1.45 USD"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		assertEquals(before - 145, balance("USD"));
	}

	/** Job 12: list (get-ab), save from the form, kept in the record store over a restart, pay from it, delete. */
	@Test
	public void savesPaysAndDeletesAFavourite() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Избранное");
		Emulator.waitFor("Избранное");
		Emulator.command(command("Обновить"));
		Emulator.waitForText("Мой МТС (МТС)");
		ChoiceList form = openTele2();
		type(form, 1, "9771234567");
		type(form, 3, "50");
		Emulator.choose("Добавить в избранные");
		form.getItem(form.items.indexOf(Emulator.focus("Добавить в избранные")) + 1).setText("Мой Tele2");
		Emulator.command(AuthScreens.payCommand);
		Emulator.waitForText("Платеж будет добавлен в избранные");
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж добавлен в избранные");
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		CardTransferRequest.getInstance().execute(null); // the start-up task reads the "favorites" store again
		Emulator.signIn();
		Emulator.choose("Избранное");
		Emulator.waitForText("Мой Tele2 (Tele2)");
		Emulator.choose("Мой Tele2");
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
		Emulator.waitUntil(() -> "Избранное".equals(Emulator.screen().getTitle())
				&& text(Emulator.screen()).contains("Мой МТС") && !text(Emulator.screen()).contains("Мой Tele2"), 10000);
	}

	/** Job 13: today's refused payment with its status and error; yesterday, the week and a chosen period. */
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
		Emulator.choose(item("Tele2 20000.00 RUB").getText());
		String details = text(Emulator.waitFor("Visa QIWI Wallet"));
		assertTrue(details, details.contains("Статус: = Не проведен | Ошибка: = ")
				&& details.contains("Номер счета: = 9771234567 | Дата: = "));
		report("Вчера");
		Emulator.waitForText("Пополнение баланса 2000.00 RUB");
		report("Неделя");
		Emulator.waitForText("МТС 100.00 RUB");
		Emulator.signIn();
		Emulator.choose("Отчеты");
		ChoiceList reports = Emulator.waitFor("Отчеты");
		String day = new SimpleDateFormat("dd.MM.yyyy").format(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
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
		Emulator.signIn();
		Emulator.choose("Оплата услуг");
		Emulator.waitFor("Провайдеры");
		Emulator.choose("Сотовая связь");
		Emulator.waitFor("Сотовая связь");
		Emulator.choose("Tele2");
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

	/** Types digits into the field at this index. */
	private static void type(ChoiceList form, int index, String digits) throws Exception
	{
		form.focus(form.getItem(index));
		Emulator.type(digits);
	}

	/** Waits for the error alert with this text and closes it. */
	private static void dismiss(String error) throws Exception
	{
		ChoiceList alert = Emulator.waitFor("Ошибка");
		assertEquals("Ошибка | " + error, Emulator.describe(alert));
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitUntil(() -> Emulator.screen() != alert, 5000);
	}

	/** The wallet's balance in that currency (kopecks), from the balances dialog. */
	private static long balance(String currency) throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Баланс");
		Emulator.waitFor("Баланс");
		String amount = item(" " + currency).getText();
		Emulator.signIn();
		return Math.round(Double.parseDouble(amount.substring(0, amount.indexOf(' '))) * 100);
	}

	/** The first component of the current screen whose text holds the words. */
	private static Component item(String words)
	{
		Vector items = Emulator.screen().items;
		for (int i = 0; i < items.size(); i++)
		{
			Component c = (Component) items.elementAt(i);
			if (c.getText() != null && c.getText().contains(words))
			{
				return c;
			}
		}
		throw new AssertionError("no '" + words + "' on " + Emulator.describe(Emulator.screen()));
	}

	/** A command of the current screen's soft-key menu, by its label. */
	private static Command command(String label) throws Exception
	{
		Field f = Component.class.getDeclaredField("commands");
		f.setAccessible(true);
		Vector commands = (Vector) f.get(Emulator.screen().item);
		for (int i = 0; i < commands.size(); i++)
		{
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
			{
				return (Command) commands.elementAt(i);
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** The screen as describe() gives it, with the value of each label-value row after " = ". */
	private static String text(ChoiceList s) throws Exception
	{
		Field value = FormItem.class.getDeclaredField("value");
		value.setAccessible(true);
		StringBuilder sb = new StringBuilder(String.valueOf(s.getTitle()));
		for (int i = 0; i < s.items.size(); i++)
		{
			Object c = s.items.elementAt(i);
			sb.append(" | ").append(((Component) c).getText());
			if (c instanceof FormItem && value.get(c) != null)
			{
				sb.append(" = ").append(value.get(c));
			}
		}
		return sb.toString();
	}
}
