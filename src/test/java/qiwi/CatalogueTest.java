package qiwi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.TextInputScreen;

/** Browsing the provider catalogue; searching providers by name and by a phone number. */
public class CatalogueTest
{
	/** Groups with folder icons, providers with their own; a provider opens its payment form. */
	@Test
	public void browsesDownToAProviderAndOpensItsForm() throws Exception
	{
		// Emulator.signIn() registers only on the JVM's first run, so this test may or may not be
		// first.
		Emulator.signIn();
		Emulator.choose("Оплата услуг");
		// assertSame checks the very image objects held in AuthScreens, not a copy.
		assertSame(AuthScreens.folderImage, Emulator.waitFor("Провайдеры").getItem(0).icon);
		Emulator.choose("Сотовая связь");
		assertSame(AuthScreens.provImage, Emulator.waitFor("Сотовая связь").getItem(0).icon);
		assertTrue(Emulator.describe(Emulator.screen()).contains("| Tele2"));
		Emulator.choose("Tele2");
		assertTrue(Emulator.describe(Emulator.waitFor("Tele2")).contains("Номер телефона: | (   )   -  -   | Сумма"));
	}

	/** Three letters of a name find its providers, nonsense finds none; a number shows its operator, a shortened one none. */
	@Test
	public void findsProvidersByNameAndTheOperatorOfANumber() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Поиск");
		ChoiceList search = Emulator.waitFor("Поиск");
		// Item 5 is the name field of the search screen; item 1 is the phone field.
		search.focus(search.getItem(5));
		enter("мег");
		Emulator.waitForText("| МегаФон | МегаФон: регионы | МегаФон Поволжье | МегаФон Сибирь");
		enter("qqqzzz");
		// A name that matches nothing leaves the typed text as the screen's last entry.
		Emulator.waitUntil(() -> Emulator.describe(search).endsWith("| qqqzzz"), 20000);
		search.focus(search.getItem(1));
		Emulator.type("1234567890");
		Emulator.waitForText("Провайдер не определен");
		// Clears the ten digits just typed, one per press, as the five presses below show.
		for (int i = 0; i < 10; i++)
		{
			Emulator.press(-8);
		}
		Emulator.type("9161234567");
		Emulator.waitForText("Провайдер: МТС");
		// Next on a number too short to have an operator must raise the error alert.
		Emulator.press(-8, -8, -8, -8, -8); // (916)12: no longer a number, no operator
		Emulator.command(AuthScreens.nextCommand);
		Emulator.dismiss("Провайдер не определен");
	}

	/** Types text into the focused field through the phone's own text box, as a user does. */
	private static void enter(String text) throws Exception
	{
		// Taken before FIRE, since FIRE replaces the current displayable with the text box.
		TextInputScreen field = (TextInputScreen) Emulator.screen().getSelectedItem();
		Emulator.press(Emulator.FIRE);
		// The text box is a plain LCDUI TextBox, so it is looked up on the display, not among
		// ChoiceList screens.
		Emulator.waitUntil(() -> ChoiceList.getDisplay().getCurrent() instanceof TextBox, 5000);
		TextBox box = (TextBox) ChoiceList.getDisplay().getCurrent();
		box.setString(text);
		// Passes the box as the source, as the phone's OK soft key would.
		field.commandAction(TextInputScreen.OK_COMMAND, box);
	}
}
