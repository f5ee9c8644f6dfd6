package qiwi;

import static org.junit.Assert.assertEquals;
import static qiwi.Emulator.balance;
import static qiwi.Emulator.command;
import static qiwi.Emulator.item;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.MenuScreen;

/** The month's bills; issuing a bill to another wallet; paying the shop's bill; cancelling one's own. */
public class BillsTest
{
	@Test
	public void issuesPaysAndCancelsBills() throws Exception
	{
		// balance() is in kopecks and ends on the main menu, where "Счета" is then chosen.
		long before = balance("RUB");
		Emulator.choose("Счета");
		Emulator.waitForText("Оплата заказа 1024");
		Emulator.command(command("Выставить счет"));
		ChoiceList form = Emulator.waitFor("Новый счет");
		form.focus(form.getItem(1));
		Emulator.type("79007654321");
		Emulator.command(AuthScreens.nextCommand);
		// Only the phone is filled so far, so the form refuses to go on.
		alert("Ошибка | Введите номер телефона и сумму");
		form.focus(form.getItem(3));
		Emulator.type("25");
		Emulator.pick(5, "USD");
		Emulator.fill(7, "Обед");
		Emulator.pick(9, "Звонок");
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
		// 500.00 RUB paid is 50000 kopecks; the declined USD bill leaves RUB untouched.
		assertEquals(before - 50000, balance("RUB"));
	}

	/** Waits for the alert with this title and text and closes it. */
	private static void alert(String text) throws Exception
	{
		ChoiceList alert = Emulator.waitForText(text);
		assertEquals(text, Emulator.describe(alert));
		Emulator.command(MenuScreen.okCommand);
		// Waiting for the alert to leave keeps the caller's next step from acting on the alert.
		Emulator.waitUntil(() -> Emulator.screen() != alert, 5000);
	}
}
