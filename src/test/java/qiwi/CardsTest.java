package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static qiwi.Emulator.text;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.MenuScreen;

/** The virtual card, the plastic cards and the Visa virtual cards under "Карты" (stand-in's demo account). */
public class CardsTest
{
	/** The active virtual card (an old closed one listed without its date), its history, its details by SMS, re-issued, blocked (then a free one again). */
	@Test
	public void virtualCard() throws Exception
	{
		open("Виртуальная карта", "Виртуальная карта");
		Emulator.command(command("historyCommand"));
		assertTrue(text(Emulator.waitFor("История платежей")).contains("-250.00 ONLINE STORE Покупка"));
		Emulator.command(MenuScreen.goBackCommand);
		Emulator.command(command("smsCommand"));
		Emulator.command(AuthScreens.yesCommand);
		Emulator.waitForText("успешно отправлены вам в SMS");
		Emulator.command(MenuScreen.okCommand);
		Emulator.command(command("recreateCommand"));
		Emulator.waitFor("Перевыпуск карты");
		Emulator.fill(1, "Petr");
		Emulator.fill(3, "Petrov");
		Emulator.choose("Далее");
		Emulator.waitForText("Карта успешно перевыпущенна.");
		String reissued = open("Виртуальная карта", "Виртуальная карта");
		// The name typed in mixed case comes back in capitals.
		assertTrue(reissued, reissued.contains("Владелец: = PETR PETROV"));
		Emulator.command(command("blockCommand"));
		Emulator.waitForText("успешно закрыта");
		assertTrue(open("Виртуальная карта", "Виртуальная карта").contains("У вас нет действующей виртуальной карты."));
		Emulator.command(command("createCardCommand"));
		Emulator.waitForText("Для вас бесплатно оформлена");
	}

	/** A plastic card renamed (an empty name is the stand-in's error) and closed: the list shows both. */
	@Test
	public void plasticCard() throws Exception
	{
		open("Пластиковые карты", "Пластиковые карты");
		Emulator.choose("Основная");
		Emulator.waitFor("Карта");
		Emulator.command(command("renameCommand"));
		Emulator.waitFor("Название карты");
		Emulator.fill(1, "");
		Emulator.choose("Сохранить");
		// An empty name must give exactly this error, and the form stays open for a new name.
		assertEquals("Ошибка | Не заполнено поле \"Название\"", Emulator.describe(Emulator.waitFor("Ошибка")));
		Emulator.command(MenuScreen.okCommand);
		Emulator.fill(1, "Travel");
		Emulator.choose("Сохранить");
		Emulator.waitForText("Карта успешно переименована");
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitFor("Пластиковые карты");
		Emulator.choose("Travel 469395");
		Emulator.waitFor("Карта");
		Emulator.command(command("blockCommand"));
		Emulator.command(AuthScreens.yesCommand);
		Emulator.waitForText("успешно закрыта");
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitFor("Пластиковые карты");
		// The closed card stays listed and is marked with the red dot.
		assertTrue(Emulator.focus("Travel 469395").icon == AuthScreens.dotRedImage);
	}

	/** A second Visa virtual card bought; each card's history is its own; its details by SMS. */
	@Test
	public void visaCards() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Оплата услуг");
		Emulator.waitFor("Провайдеры");
		Emulator.choose("Банковские карты");
		Emulator.waitFor("Банковские карты");
		Emulator.choose("Visa Virtual: купить карту");
		Emulator.waitForText("Номер телефона");
		Emulator.focus("0.00");
		Emulator.type("100");
		Emulator.command(AuthScreens.payCommand);
		Emulator.waitFor("Visa QIWI Wallet");
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
		open("Visa Virtual", "Visa Virtual");
		Emulator.press(Emulator.FIRE);
		Emulator.waitForText("Баланс");
		Emulator.command(command("historyCommand"));
		assertTrue(text(Emulator.waitFor("История платежей")).contains("500.00 Покупка карты"));
		open("Visa Virtual", "Visa Virtual");
		ChoiceList list = Emulator.screen();
		// The last entry of the list is the card just bought for 100.
		list.focus(list.getItem(list.items.size() - 1));
		assertTrue(list.getSelectedItem().getText().endsWith(" 100.00"));
		Emulator.press(Emulator.FIRE);
		Emulator.waitForText("Баланс");
		Emulator.command(command("historyCommand"));
		String history = text(Emulator.waitFor("История платежей"));
		// Each card's history must hold its own purchase only: the 500.00 card's entry must not
		// appear.
		assertTrue(history, history.contains("100.00 Покупка карты") && !history.contains("500.00"));
		Emulator.command(MenuScreen.goBackCommand);
		Emulator.command(command("smsCommand"));
		Emulator.command(AuthScreens.yesCommand);
		Emulator.waitForText("Реквизиты карты отправлены вам в SMS");
	}

	/** From the main menu: "Карты", then an entry; returns the text of the screen with that title. */
	private static String open(String entry, String title) throws Exception
	{
		// Every call begins with a sign-in, so it starts from the main menu whatever screen the
		// last step left.
		Emulator.signIn();
		Emulator.choose("Карты");
		Emulator.waitFor("Карты");
		Emulator.choose(entry);
		return text(Emulator.waitFor(title));
	}

	/** One of AuthScreens' own commands, by its field name. */
	private static Command command(String name) throws Exception
	{
		// The field can be private, so access is forced. get(null) works only because the field is
		// static.
		Field f = AuthScreens.class.getDeclaredField(name);
		f.setAccessible(true);
		return (Command) f.get(null);
	}
}
