package qiwi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts behind its splash and a new user gets the sign-up's phone-number screen. */
public class StartTest
{
	@Test
	public void newUserGetsThePhoneNumberScreen() throws Exception
	{
		Emulator.boot();
		assertEquals("Регистрация", Emulator.firstTitle);
	}
}
