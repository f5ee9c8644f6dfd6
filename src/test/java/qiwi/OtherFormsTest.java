package qiwi;

import static org.junit.Assert.assertTrue;
import static qiwi.Emulator.command;
import static qiwi.Emulator.dismiss;
import static qiwi.Emulator.pay;
import static qiwi.Emulator.text;
import static qiwi.Emulator.type;

import org.junit.Test;

import app.payment.AuthScreens;
import ui.ChoiceList;

/** Remittance receipt, airline tickets, Contact pick-up point, card top-ups (stand-in's seeded data). */
public class OtherFormsTest
{
	/** The sender and PIN (a wrong PIN first), the recipient found, its address on the receipt, paid. */
	@Test
	public void receivesARemittance() throws Exception
	{
		open("Денежные переводы", "Получение перевода Anelik", "Получение перевода");
		Emulator.fill(1, "100200300");
		Emulator.fill(3, "9999");
		Emulator.choose("Далее");
		dismiss("Неверный PIN");
		Emulator.fill(3, "1234");
		Emulator.choose("Далее");
		Emulator.waitFor("Получатель");
		Emulator.choose("Арам Саргсян");
		ChoiceList form = Emulator.waitFor("Получение перевода Anelik");
		// text(form) is the failure message, so a failure shows the whole form.
		assertTrue(text(form), text(form).contains("Арам Саргсян\nул. Абовяна, 10\nЕреван\nАрмения\nAnelik Bank"));
		type(form, 2, "150");
		pay();
	}

	/** The airlines registered at start-up; no booking code, then the booking's route and sum, paid. */
	@Test
	public void paysAnAirTicket() throws Exception
	{
		ChoiceList form = open("Авиабилеты", "S7", "S7");
		Emulator.choose("Получить информацию");
		// The booking code is still empty, so "Получить информацию" is refused.
		dismiss("Неверно указан реквизит: \"Код брони\"");
		Emulator.fill(4, "BOOKAE");
		Emulator.choose("Получить информацию");
		Emulator.waitForText("3500.00 RUB");
		assertTrue(text(form), text(form).contains("Число пассажиров: = 1"));
		// The debited sum holds more than the 3500.00 fare.
		assertTrue(text(form), text(form).contains("Сумма к списанию: | 3605.00 RUB"));
		pay();
	}

	/** The pick-up point chosen from get-contact-countries, its code paid as the account; a name missing first. */
	@Test
	public void choosesAContactPickUpPoint() throws Exception
	{
		ChoiceList form = open("Денежные переводы", "Перевод Контакт: пункт выдачи", "Перевод Контакт: пункт выдачи");
		Emulator.choose("Выбрать банк");
		Emulator.waitFor("Точка выдачи");
		Emulator.choose("Армения");
		// Choosing a country returns to the form, found again by its title.
		assertTrue(text(Emulator.waitFor(form.getTitle())).contains("Выбрать банк | Армения"));
		Emulator.fill(3, "Ivanov");
		// Field 5, the recipient's first name, is left empty for the error below.
		type(form, 7, "150");
		Emulator.command(AuthScreens.payCommand);
		dismiss("Неверно указан реквизит: \"Имя получателя\"");
		Emulator.fill(5, "Petr");
		Emulator.command(AuthScreens.payCommand);
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Точка выдачи: = AM"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
	}

	/** A saved card top-up: get-card-type checks the favourite's card, then the form pays it. */
	@Test
	public void paysACardTopUpFromAFavourite() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Избранное");
		Emulator.waitFor("Избранное");
		Emulator.command(command("Обновить"));
		Emulator.waitForText("Моя Visa");
		Emulator.choose("Моя Visa");
		Emulator.waitFor("Пополнение карты Visa");
		Emulator.command(AuthScreens.payCommand);
		// The confirmation shows the card number the favourite saved.
		assertTrue(text(Emulator.waitFor("Visa QIWI Wallet")).contains("Номер карты: = 427655"));
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
	}

	/** The form's "Подтвердить" button pays the Visa Virtual card chosen under "Карты" (provider 20082). */
	@Test
	public void confirmsAVisaVirtualTopUp() throws Exception
	{
		Emulator.signIn();
		Emulator.choose("Карты");
		Emulator.waitFor("Карты");
		Emulator.choose("Visa Virtual");
		Emulator.waitForText("427655");
		// Opens the chosen card's details; "Срок действия" shows they are loaded.
		Emulator.press(Emulator.FIRE);
		Emulator.waitForText("Срок действия");
		// The card chosen above is the one this form pays.
		ChoiceList form = open("Банковские карты", "Перевод с карты на карту", "Перевод с карты на карту");
		type(form, 1, "150");
		Emulator.choose("Подтвердить");
		Emulator.waitFor("Visa QIWI Wallet");
		Emulator.command(AuthScreens.payConfirmCommand);
		Emulator.waitForText("Платеж успешно отправлен");
	}

	/** From the main menu: the catalogue, a group, a provider; returns the provider's screen. */
	private static ChoiceList open(String group, String provider, String title) throws Exception
	{
		Emulator.openProvider(group, provider);
		return Emulator.waitFor(title);
	}

}
