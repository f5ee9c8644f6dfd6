package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.Component;
import ui.MenuScreen;

/** Job 14: the month's bills; issuing a bill to another wallet; paying the shop's bill; cancelling one's own. */
public class BillsTest
{
	@Test
	public void issuesPaysAndCancelsBills() throws Exception
	{
		long before = balance();
		Emulator.choose("Счета");
		Emulator.waitForText("Оплата заказа 1024");
		Emulator.command(command("Выставить счет"));
		ChoiceList form = Emulator.waitFor("Новый счет");
		form.focus(form.getItem(1));
		Emulator.type("79007654321");
		Emulator.command(AuthScreens.nextCommand);
		alert("Ошибка | Введите номер телефона и сумму");
		form.focus(form.getItem(3));
		Emulator.type("25");
		pick(form, 5, "USD");
		Emulator.fill(7, "Обед");
		pick(form, 9, "Звонок");
		Emulator.command(AuthScreens.nextCommand);
		alert("Счета | Счет выставлен");
		Emulator.waitForText("25.00 USD Обед");
		Emulator.choose(item("Оплата заказа 1024").getText());
		Emulator.waitForText("500.00 RUB. Оплатить счет?");
		Emulator.command(AuthScreens.payCommand);
		alert("Счета | Счет оплачен");
		Emulator.choose(item("25.00 USD Обед").getText());
		Emulator.waitForText("25.00 USD. Оплатить счет?");
		Emulator.command(command("Отклонить"));
		alert("Счета | Счет отклонен");
		assertEquals(before - 50000, balance());
	}

	/** Opens the picker at this index of the form and chooses the entry with that text. */
	private static void pick(ChoiceList form, int index, String entry) throws Exception
	{
		form.focus(form.getItem(index));
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil(() -> Emulator.screen() != form, 5000);
		Emulator.choose(entry);
		Emulator.waitUntil(() -> Emulator.screen() == form && entry.equals(form.getItem(index).getText()), 5000);
	}

	/** Waits for the alert with this title and text and closes it. */
	private static void alert(String text) throws Exception
	{
		ChoiceList alert = Emulator.waitForText(text);
		assertEquals(text, Emulator.describe(alert));
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitUntil(() -> Emulator.screen() != alert, 5000);
	}

	/** The wallet's rouble balance (kopecks), from the balances dialog; ends on the main menu. */
	private static long balance() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Баланс");
		Emulator.waitFor("Баланс");
		String amount = item(" RUB").getText();
		Emulator.signIn();
		return Math.round(Double.parseDouble(amount.substring(0, amount.indexOf(' '))) * 100);
	}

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
}
