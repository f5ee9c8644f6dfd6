package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import app.payment.ApiRequest;
import app.payment.AppConfig;
import app.payment.AuthScreens;
import ui.MenuScreen;

/** From the main menu: balance, new-version notice, feedback, support call, exit. */
public class MenuTest
{
	/** What the MIDlet asked of its host (platformRequest, notifyDestroyed) while {@link #recordHost} was in force. */
	private static final StringBuffer calls = new StringBuffer();

	/**
	 * "Баланс" pings; a wallet with no rouble virtual card (the stand-in's shop) is offered a free one on the
	 * dialog's OK, and its next balances show the card's currency.
	 */
	@Test
	public void balancesAndTheFreeVirtualCard() throws Exception
	{
		// The demo account must exist before switching away from it.
		Emulator.signIn();
		// Puts up the password screen that signIn(phone, password) waits for.
		AuthScreens.instance.passwordEntry(null, null);
		// The shop account has no card row before the offer.
		assertFalse(Emulator.signIn("79007654321", "shop1234").contains("Карта:"));
		Emulator.command(MenuScreen.okCommand);
		Emulator.waitForText("Для вас бесплатно оформлена Acme Visa Card");
		Emulator.command(MenuScreen.okCommand);
		Emulator.choose("Баланс");
		assertTrue(Emulator.describe(Emulator.waitFor("Баланс")).contains("Карта:"));
		Emulator.command(MenuScreen.okCommand);
		// Signs back in as the demo account, since Emulator.signIn() never switches accounts and
		// later tests expect it.
		AuthScreens.instance.passwordEntry(null, null);
		Emulator.signIn(Emulator.PHONE, Emulator.PASSWORD);
		Emulator.command(MenuScreen.okCommand);
	}

	/** The stand-in's newer `last-ver` is offered after the balances; "Да" opens the download and ends. */
	@Test
	public void newerVersionIsOffered() throws Exception
	{
		Emulator.signIn();
		System.setProperty("standin.last-ver", "9.9");
		// Recording stops the download request and notifyDestroyed from ending the test JVM's
		// MIDlet.
		recordHost();
		try
		{
			Emulator.choose("Баланс");
			Emulator.waitFor("Баланс");
			Emulator.command(MenuScreen.okCommand);
			Emulator.waitForText("Доступна новая версия 9.9. Загрузить?");
			Emulator.command(AuthScreens.yesCommand);
			assertEquals("platformRequest " + ApiRequest.jadUrl + "; notifyDestroyed; ", calls.toString());
		}
		finally
		{
			restoreHost();
			System.clearProperty("standin.last-ver");
			// Without this, later balance dialogs would offer the version again.
			AppConfig.getInstance().currentVersion = null; // a new start knows no newer version yet
		}
	}

	/** The feedback form sends the message (feedback-send) and shows the result. */
	@Test
	public void feedbackIsSent() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Обратная связь");
		Emulator.waitFor("Обратная связь");
		Emulator.fill(1, "demo@example.com");
		Emulator.fill(3, "Спасибо за кошелек");
		Emulator.choose("Далее");
		Emulator.waitForText("Сообщение успешно отправлено");
		Emulator.command(MenuScreen.okCommand);
	}

	/** Keys typed as the host sends them: a repeated capital and an '@' reach the stand-in as typed (pwd-change, feedback). */
	@Test
	public void shiftedKeysAreTypedAsShown() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Сменить пароль");
		Emulator.waitFor("Смена пароля");
		Emulator.screen().focus(Emulator.screen().getItem(1));
		Emulator.typeKeys("RestoRed");
		Emulator.fill(3, Emulator.PASSWORD);
		Emulator.choose("Сохранить");
		Emulator.waitForText("Неверный текущий пароль");
		Emulator.command(MenuScreen.okCommand);
		assertTrue(Emulator.log().contains("{old_password=RestoRed, new_password=demo1234"));
		Emulator.signIn();
		Emulator.choose("Обратная связь");
		Emulator.waitFor("Обратная связь");
		Emulator.screen().focus(Emulator.screen().getItem(1));
		Emulator.typeKeys("petrov@mail.example a@b");
		Emulator.fill(3, "Спасибо за кошелек");
		Emulator.choose("Далее");
		Emulator.waitForText("Сообщение успешно отправлено");
		Emulator.command(MenuScreen.okCommand);
		// The '@' must arrive as typed, not as the '2' it is released under.
		assertTrue(Emulator.log().contains("<petrov@mail.example a@b>"));
	}

	/** The support call is confirmed first; "Да" dials the support line and ends. */
	@Test
	public void supportIsCalledAfterConfirmation() throws Exception
	{
		Emulator.signIn();
		recordHost();
		try
		{
			Emulator.choose("Позвонить в поддержку");
			Emulator.waitForText("Позвонить в службу поддержки?");
			Emulator.command(AuthScreens.noCommand);
			// "Нет" must ask the host for nothing.
			assertEquals("", calls.toString());
			Emulator.choose("Позвонить в поддержку");
			Emulator.waitForText("Позвонить в службу поддержки?");
			Emulator.command(AuthScreens.yesCommand);
			assertEquals("platformRequest tel:88005550100; notifyDestroyed; ", calls.toString());
		}
		finally
		{
			restoreHost();
		}
	}

	/** "Выход" in the menu and the exit soft key end the MIDlet. */
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Emulator.signIn();
		recordHost();
		try
		{
			Emulator.choose("Выход");
			Emulator.command(MenuScreen.exitCommand);
			// The recorder does not end the MIDlet, so both exits run and each notes one call.
			assertEquals("notifyDestroyed; notifyDestroyed; ", calls.toString());
		}
		finally
		{
			restoreHost();
		}
	}

	private static MicroEmulator host;
	private static Map<Object, Object> contexts;

	/** Puts a recorder between the MIDlet and MicroEmulator: platformRequest and notifyDestroyed are noted, not done. */
	private static void recordHost() throws Exception
	{
		calls.setLength(0);
		// The real emulator is kept for restoreHost() and for every call the proxy passes on.
		host = (MicroEmulator) bridge("emulator").get(null);
		// A copy, since ending the MIDlet may remove its context from the bridge's map.
		contexts = new HashMap<Object, Object>((Map<?, ?>) bridge("midletContexts").get(null));
		bridge("emulator").set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (proxy, method, args) ->
				{
					switch (method.getName())
					{
					case "platformRequest":
						calls.append("platformRequest ").append(args[0]).append("; ");
						// FALSE is the MIDP answer that the MIDlet need not exit before the
						// request is handled.
						return Boolean.FALSE;
					case "notifyDestroyed":
						calls.append("notifyDestroyed; ");
						return null;
					// Ignored so the MIDlet's context stays in the bridge.
					case "destroyMIDletContext":
						return null;
					default:
						// Every other call goes to the real emulator unchanged.
						return method.invoke(host, args);
					}
				}));
	}

	/** Takes the recorder away and undoes what notifyDestroyed did to the bridge and the MIDlet. */
	@SuppressWarnings("unchecked")
	private static void restoreHost() throws Exception
	{
		bridge("emulator").set(null, host);
		((Map<Object, Object>) bridge("midletContexts").get(null)).putAll(contexts);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		// Clears the MIDlet's destroyed flag so later tests can keep driving it.
		destroyed.setBoolean(AuthScreens.app, false);
	}

	private static Field bridge(String name) throws Exception
	{
		Field f = MIDletBridge.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
