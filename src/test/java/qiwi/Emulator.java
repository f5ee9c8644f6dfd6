package qiwi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

import app.payment.AuthScreens;
import ui.ChoiceList;
import ui.Component;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;

/**
 * Test helper: starts the stand-in server and the MIDlet once per test JVM, in MicroEmulator's
 * headless host with the system class loader, and drives the screens as a user does (keys, commands).
 */
public final class Emulator
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/** The demo account that the stand-in seeds. */
	public static final String PHONE = "79001234567", PASSWORD = "demo1234";

	/** The title of the first screen after the splash. */
	public static String firstTitle;

	/**
	 * Set before the work is done, so a failed boot is not tried again in the same JVM.
	 */
	private static boolean started;
	private static final StringBuffer log = new StringBuffer();

	private Emulator()
	{
	}

	/** Starts the stand-in and the MIDlet (once), and waits for the splash to give way. */
	public static synchronized void boot() throws Exception
	{
		if (started)
		{
			return;
		}
		started = true;
		// Every byte still reaches the real stdout; the copy is what log() and lastSms() read.
		final java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(new java.io.OutputStream()
		{
			public void write(int b)
			{
				out.write(b);
				synchronized (log)
				{
					// Keeps one char per byte (0..255), so log() can turn the chars back into the
					// original bytes.
					log.append((char) (b & 0xff));
				}
			}
		}, true, "UTF-8"));
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		standin.StandInServer.main(new String[] { String.valueOf(port) });
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		// trim() drops the file's trailing newline from the key.
		System.setProperty("server.publicKey",
				new String(Files.readAllBytes(new File("stubs/server/standin.pub").toPath()), "US-ASCII").trim());
		System.setProperty("java.awt.headless", "true");
		// Memory record stores make each JVM start with none, hence the registration in signIn().
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "qiwi.QiwiMidlet" });
		// 30 s, longer than other waits, covers the first load of the MIDlet.
		waitUntil(() -> ChoiceList.getCurrent() != null && ChoiceList.getCurrent().state != 85, 30000);
		firstTitle = ChoiceList.getCurrent().getTitle();
	}

	/** What the stand-in and the emulator have printed so far. */
	public static String log() throws Exception
	{
		synchronized (log)
		{
			// Each char is one UTF-8 byte (see boot), so "ISO-8859-1" rebuilds the bytes and
			// Cyrillic text decodes intact.
			return new String(log.toString().getBytes("ISO-8859-1"), "UTF-8");
		}
	}

	/** The code of the last SMS the stand-in "sent" (it prints them to its log). */
	public static String lastSms() throws Exception
	{
		// Takes the code after the last "SMS to", so the newest SMS wins.
		waitUntil(() -> log.indexOf("SMS to") >= 0, 10000);
		String text = log();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(": (\\d+)").matcher(text.substring(text.lastIndexOf("SMS to")));
		m.find();
		return m.group(1);
	}

	/** Signs up as the demo account (SMS code and a new password) unless signed in; ends on the main menu. */
	public static synchronized ChoiceList signIn() throws Exception
	{
		boot();
		// Only a fresh JVM shows registration; later calls just return to the menu.
		if ("Регистрация".equals(screen().getTitle()))
		{
			typeKeys(PHONE); // as the host sends a PC keyboard's keys: the doubled 0 is typed once each
			choose("Далее");
			waitFor("Код подтверждения");
			type(lastSms());
			fill(3, PASSWORD);
			choose("Далее");
			waitFor("Баланс");
		}
		// Shows the menu directly, whatever screen the previous test left.
		ChoiceList.show(AuthScreens.instance.menu);
		return screen();
	}

	/** On the password screen: signs in with this phone, password and the SMS code; gives the balances shown then. */
	public static String signIn(String phone, String password) throws Exception
	{
		waitFor("Вход");
		((PaymentInputForm) screen().getItem(1)).distributeInput(phone);
		fill(3, password);
		choose("Далее");
		waitFor("Код подтверждения");
		type(screen(), 1, lastSms());
		choose("Далее");
		return describe(waitFor("Баланс"));
	}

	/** The wallet's balance in that currency (kopecks), from the balances dialog; ends on the main menu. */
	public static long balance(String currency) throws Exception
	{
		signIn();
		choose("Баланс");
		waitFor("Баланс");
		// Matches the row whose text holds " RUB" (or the given code).
		String amount = item(" " + currency).getText();
		signIn();
		// Math.round avoids float error: "1234.56" × 100 gives 123455.99999…, rounded to 123456.
		return Math.round(Double.parseDouble(amount.substring(0, amount.indexOf(' '))) * 100);
	}

	/** From the main menu: the catalogue ("Оплата услуг"), a group, and a provider of it chosen (its screen not waited for). */
	public static void openProvider(String group, String provider) throws Exception
	{
		signIn();
		choose("Оплата услуг");
		waitFor("Провайдеры");
		choose(group);
		waitFor(group);
		choose(provider);
	}

	/** On a payment form: Оплатить, the confirmation ("Visa QIWI Wallet"), the stand-in's answer. */
	public static void pay() throws Exception
	{
		command(AuthScreens.payCommand);
		waitFor("Visa QIWI Wallet");
		command(AuthScreens.payConfirmCommand);
		waitForText("Платеж успешно отправлен");
	}

	/** On a payment form: "Добавить в избранные" under this name, Оплатить, the confirmation, the stand-in's answers. */
	public static void payAsFavourite(ChoiceList form, String name) throws Exception
	{
		choose("Добавить в избранные");
		// The name field is the item right after the checkbox.
		form.getItem(form.items.indexOf(focus("Добавить в избранные")) + 1).setText(name);
		command(AuthScreens.payCommand);
		waitForText("Платеж будет добавлен в избранные");
		command(AuthScreens.payConfirmCommand);
		waitForText("Платеж добавлен в избранные");
		// The favourite's confirmation needs OK before the payment result is shown.
		command(MenuScreen.okCommand);
		waitForText("Платеж успешно отправлен");
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Polls until the condition holds; fails after the given time. */
	public static void waitUntil(Condition c, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		// The condition is tested before the deadline, so one that already holds returns at once.
		while (!c.holds())
		{
			// Polls every 50 ms; the failure message names the screen then current.
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out; screen: " + describe(ChoiceList.getCurrent()));
			}
			Thread.sleep(50);
		}
	}

	/** Waits for a screen with this title and returns it. */
	public static ChoiceList waitFor(String title) throws Exception
	{
		waitUntil(() -> ChoiceList.getCurrent() != null && title.equals(ChoiceList.getCurrent().getTitle()), 20000);
		settle();
		return ChoiceList.getCurrent();
	}

	/** Waits for a screen showing these words, shown and focused. */
	public static void ready(String words) throws Exception
	{
		waitForText(words);
		// A selected index of 0 or more means the screen has placed its focus.
		waitUntil(() -> screen().getSelectedIndex() >= 0, 20000);
	}

	/** Picks a value from the list behind the picker at that index of the current screen. */
	public static void pick(int index, String value) throws Exception
	{
		screen().focus(screen().getItem(index));
		press(FIRE);
		ready(value);
		choose(value);
	}

	/** Waits for a screen whose text holds the given words and returns it. */
	public static ChoiceList waitForText(String words) throws Exception
	{
		waitUntil(() -> describe(ChoiceList.getCurrent()).contains(words), 20000);
		settle();
		return ChoiceList.getCurrent();
	}

	public static ChoiceList screen()
	{
		return ChoiceList.getCurrent();
	}

	/** Presses and releases keys on the current screen. */
	public static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			ChoiceList s = ChoiceList.getCurrent();
			// getDeclaredMethod looks only at ChoiceList itself, so both handlers must be declared
			// there.
			call(s, "keyPressed", key);
			call(s, "keyReleased", key);
		}
	}

	/** Types digits on the focused field. */
	public static void type(String digits) throws Exception
	{
		for (char ch : digits.toCharArray())
		{
			// The char is widened to its code, so '1' sends key 49.
			press(ch);
		}
	}

	/**
	 * Types text as MicroEmulator sends a PC keyboard's keys, fast: each release comes 50 ms after its press (after
	 * the next press), and a shifted key's release under its unshifted code ('@' released as '2', 'R' as 'r').
	 */
	public static void typeKeys(String text) throws Exception
	{
		J2SEInputMethod host = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (char ch : text.toCharArray())
		{
			host.buttonPressed(null, ch);
			// A shifted key is released under its unshifted code; only '@' and letters are mapped.
			host.buttonReleased(null, ch == '@' ? '2' : Character.toLowerCase(ch));
			// 30 ms apart, shorter than the host's 50 ms release delay, so each release lands
			// after the next press.
			Thread.sleep(30);
		}
		// Lets the last delayed release arrive before the caller goes on.
		Thread.sleep(100);
	}

	/** Types digits into the field at this index of the form. */
	public static void type(ChoiceList form, int index, String digits) throws Exception
	{
		form.focus(form.getItem(index));
		type(digits);
	}

	/** Puts text into the field at this index of the current screen, as a text box the user typed it in would. */
	public static void fill(int index, String text)
	{
		screen().getItem(index).setText(text);
	}

	/** Focuses the first component on the current screen whose text starts with the label. */
	public static Component focus(String label)
	{
		ChoiceList s = ChoiceList.getCurrent();
		for (int i = 0; i < s.items.size(); i++)
		{
			Component c = (Component) s.items.elementAt(i);
			// focus() can refuse an item; the search then goes on to the next match.
			if (c.getText() != null && c.getText().startsWith(label) && s.focus(c))
			{
				return c;
			}
		}
		throw new AssertionError("no '" + label + "' on " + describe(s));
	}

	/** Chooses the entry with this label on the current screen (focus and FIRE). */
	public static void choose(String label) throws Exception
	{
		focus(label);
		press(FIRE);
	}

	/** Gives a command to the current screen, as the soft-key menu does. */
	public static void command(Command c)
	{
		ChoiceList s = ChoiceList.getCurrent();
		s.commandBar.commandAction(c, s);
	}

	/** The command with this label on the current screen's soft-key bar. */
	public static Command command(String label) throws Exception
	{
		// "commands" is declared on Component, so the field is looked up there; a null list means
		// no commands.
		Field f = Component.class.getDeclaredField("commands");
		f.setAccessible(true);
		Vector commands = (Vector) f.get(screen().commandBar);
		for (int i = 0; commands != null && i < commands.size(); i++)
		{
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
			{
				return (Command) commands.elementAt(i);
			}
		}
		throw new AssertionError("no command " + label + " on " + describe(screen()));
	}

	/** Waits for the error alert with this text and closes it. */
	public static void dismiss(String error) throws Exception
	{
		ChoiceList alert = waitFor("Ошибка");
		// The alert must hold exactly this message and nothing else.
		assertEquals("Ошибка | " + error, describe(alert));
		command(MenuScreen.okCommand);
		// Returns only once the alert has left, so the next step acts on the screen beneath.
		waitUntil(() -> screen() != alert, 5000);
	}

	/** The first component of the current screen whose text holds the words. */
	public static Component item(String words)
	{
		Vector items = screen().items;
		for (int i = 0; i < items.size(); i++)
		{
			Component c = (Component) items.elementAt(i);
			if (c.getText() != null && c.getText().contains(words))
			{
				return c;
			}
		}
		throw new AssertionError("no '" + words + "' on " + describe(screen()));
	}

	/** The title and the text of every component of a screen. */
	public static String describe(ChoiceList s)
	{
		if (s == null)
		{
			return "(none)";
		}
		// String.valueOf turns a null title into "null" instead of failing.
		StringBuilder sb = new StringBuilder(String.valueOf(s.getTitle()));
		for (int i = 0; i < s.items.size(); i++)
		{
			sb.append(" | ").append(((Component) s.items.elementAt(i)).getText());
		}
		return sb.toString();
	}

	/** The screen as describe() gives it, with the value of each label-value row after " = ". */
	public static String text(ChoiceList s) throws Exception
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

	/** Waits until the display shows the top screen and has had time to run its showNotify and paint it. */
	private static void settle() throws Exception
	{
		// The display may still show the previous displayable after ChoiceList has switched.
		waitUntil(() -> ChoiceList.getDisplay().getCurrent() == ChoiceList.getCurrent(), 20000);
		Thread.sleep(150);
	}

	private static void call(Object target, String name, int key) throws Exception
	{
		Method m = ChoiceList.class.getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(target, key);
	}
}
