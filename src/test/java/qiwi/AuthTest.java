package qiwi;

import static org.junit.Assert.assertTrue;
import static qiwi.Emulator.command;
import static qiwi.Emulator.signIn;

import org.junit.Test;

import app.payment.Account;
import app.payment.AuthScreens;
import ui.MenuScreen;

/** The saved sign-in, sign-in by password, the password's change and restore, the PIN. */
public class AuthTest
{
	/** The token of the sign-in by SMS code is kept in the "user" record store: a new start goes to the main menu. */
	@Test
	public void newStartAfterSignInGoesStraightToTheMainMenu() throws Exception
	{
		Emulator.signIn();
		String log = Emulator.log(); // the sign-up's number, typed fast, reached the stand-in as typed
		// The first "SMS to" line of the log must name the number exactly as typed.
		assertTrue(log.indexOf("SMS to") == log.indexOf("SMS to +" + Emulator.PHONE + ":"));
		restart();
		// No sign-in happens here, so this dialog can only come from the saved token.
		Emulator.waitFor("Баланс"); // the start's ping, with the token read back
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitUntil(() -> Emulator.screen() == AuthScreens.instance.menu, 5000);
	}

	/** A refused password gives the wrong-password notice, a wrong SMS code its error; then both right sign in. */
	@Test
	public void wrongPasswordAndCodeAreNoticedAndTheRightOnesSignIn() throws Exception
	{
		Emulator.signIn();
		// The password screen is opened directly on a session that is already signed in.
		AuthScreens.instance.passwordEntry(null, null); // as a start in mode 1 or a refused session shows it
		Emulator.waitFor("Вход");
		Emulator.fill(3, "wrong");
		Emulator.choose("Далее");
		Emulator.waitForText("Неверный пароль или сессия устарела");
		Emulator.command(command("Повторить"));
		Emulator.waitFor("Вход");
		Emulator.fill(3, Emulator.PASSWORD);
		Emulator.choose("Далее");
		Emulator.waitFor("Код подтверждения");
		// Typing through the keys, as a user would, sends a code the check refuses.
		type(1, "000000");
		Emulator.choose("Далее");
		Emulator.waitForText("Ошибка | Неверный код подтверждения");
		Emulator.command(MenuScreen.okCommand);
		Emulator.fill(1, Emulator.lastSms());
		Emulator.choose("Далее");
		Emulator.waitFor("Баланс");
		Emulator.command(MenuScreen.okCommand);
	}

	/** The strength meter rates the new password; pwd-change, then the SMS code signs in again. */
	@Test
	public void changedPasswordIsRatedAndConfirmedByTheSmsCode() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Сменить пароль");
		Emulator.waitFor("Смена пароля");
		Emulator.fill(1, Emulator.PASSWORD);
		Emulator.fill(3, "1234");
		// The rating is read from the screen before saving, once for a weak password and once for
		// a strong one.
		assertTrue(Emulator.describe(Emulator.screen()).contains("Сложность пароля - ненадежный"));
		Emulator.fill(3, Emulator.PASSWORD);
		assertTrue(Emulator.describe(Emulator.screen()).contains("Сложность пароля - надежный"));
		Emulator.choose("Сохранить");
		Emulator.waitFor("Код подтверждения");
		type(1, Emulator.lastSms());
		Emulator.choose("Далее");
		Emulator.waitFor("Баланс");
		Emulator.command(MenuScreen.okCommand);
	}

	/**
	 * Restore by SMS: a new password (one with XML's markup characters, then the usual one back), a wrong
	 * code then the one from the SMS on the same screen, "Пароль успешно изменен", a sign-in with it.
	 */
	@Test
	public void passwordIsRestoredBySmsCode() throws Exception
	{
		Emulator.signIn();
		// The second pass puts PASSWORD back, so later tests still sign in with it. The first pass
		// carries '<' and '&' through the whole round.
		for (String password : new String[] { "demo<1234&", Emulator.PASSWORD })
		{
			AuthScreens.instance.passwordEntry(null, null);
			Emulator.waitFor("Вход");
			Emulator.command(command("Восстановить"));
			Emulator.waitFor("Восстановление пароля");
			Emulator.fill(1, password);
			Emulator.choose("Сохранить");
			Emulator.waitForText("было выслано смс с кодом");
			Emulator.command(MenuScreen.okCommand);
			Emulator.waitForText("Код из SMS");
			type(1, "000000");
			Emulator.choose("Далее");
			// After the refused code, the same screen takes the right one.
			Emulator.dismiss("Неверный код подтверждения");
			Emulator.waitForText("Код из SMS");
			Emulator.fill(1, Emulator.lastSms());
			Emulator.choose("Далее");
			Emulator.waitForText("Пароль успешно изменен");
			Emulator.command(MenuScreen.okCommand);
			signIn(Emulator.PHONE, password);
			Emulator.command(MenuScreen.okCommand);
		}
	}

	/** A PIN keeps the saved token; a new start asks it (a wrong one is refused) before the main menu. */
	@Test
	public void pinGuardsTheSavedToken() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("ПИН-код");
		Emulator.waitFor("ПИН-код");
		type(1, "1234");
		Emulator.choose("Сохранить");
		Emulator.waitForText("ПИН-код установлен");
		Emulator.command(MenuScreen.okCommand);
		restart();
		Emulator.waitForText("Введите ПИН-код");
		type(1, "9999");
		Emulator.choose("Далее");
		Emulator.waitForText("Неверный ПИН-код");
		Emulator.command(MenuScreen.okCommand);
		Emulator.fill(1, "1234");
		Emulator.choose("Далее");
		Emulator.waitFor("Баланс"); // the ping with the token the PIN opened
		Emulator.command(MenuScreen.okCommand);
		// only a new sign-in gives a token without a PIN (the state the other tests expect)
		AuthScreens.instance.passwordEntry(null, null);
		signIn(Emulator.PHONE, Emulator.PASSWORD);
		Emulator.command(MenuScreen.okCommand);
	}

	/** A new start of the MIDlet: the account as read from its record store, then the first screen for it. */
	private static void restart()
	{
		// This mimics a new start: the session is cleared and the mode reset, so the first screen
		// depends only on what was stored.
		Account account = Account.getInstance();
		account.clearSession();
		account.setMode(0);
		account.execute(null);
		AuthScreens.instance.run();
	}

	/** Types digits with the keys into the field at this index of the current screen. */
	private static void type(int index, String digits) throws Exception
	{
		// This uses key presses, unlike fill.
		Emulator.type(Emulator.screen(), index, digits);
	}
}
