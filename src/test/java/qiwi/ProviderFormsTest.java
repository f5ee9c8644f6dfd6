package qiwi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

import ui.MenuScreen;

/**
 * The providers with their own forms, opened from the catalogue and paid against the
 * stand-in; each first turns down one harmless mistake with the code's own message.
 */
public class ProviderFormsTest
{
	/** A loan repaid to a bank card (group 929); a card number failing the key check is refused. */
	@Test
	public void bankRepaymentRefusesABadCardThenPays() throws Exception
	{
		// Amounts are in kopecks: 100.00 roubles is 10000. Bank 1130 takes 1%, which is only 100
		// kopecks here, so its 3000 minimum is charged instead.
		long before = Emulator.balance("RUB");
		open("Погашение кредитов", "Банк Русский Стандарт");
		Emulator.choose("Далее"); // Тип счета: Банковская карта
		Emulator.ready("Номер карты");
		// The last digit breaks the Luhn check. The number typed below differs only there and
		// passes it, with a digit sum of 30.
		Emulator.type("5100920000123453");
		Emulator.choose("Далее");
		Emulator.waitForText("Ошибка в номере карты (не пройдена проверка на ключевание)");
		Emulator.command(MenuScreen.okCommand);
		Emulator.fill(1, "5100920000123452");
		Emulator.choose("Далее");
		Emulator.ready("ФИО получателя");
		Emulator.fill(1, "Иванов Иван");
		Emulator.choose("Далее");
		pay("100");
		assertEquals(before - 13000, Emulator.balance("RUB")); // 100 and the bank's minimum fee of 30
	}

	/** A traffic fine; an empty post number is refused, a UIN's recipients left for another post number, the stand-in asks its OKATO (800). */
	@Test
	public void fineAsksTheOkatoThenPays() throws Exception
	{
		long before = Emulator.balance("RUB");
		open("Штрафы и задолженности", "Штрафы ГИБДД");
		Emulator.choose("Далее");
		Emulator.waitForText("Неверно введено поле: Номер постановления");
		Emulator.command(MenuScreen.okCommand);
		Emulator.type("18810177000000000001"); // a UIN: the stand-in knows its region, no OKATO asked
		Emulator.choose("Далее");
		Emulator.waitForText("Получатель платежа: УФК по г. Москве (ГИБДД)");
		Emulator.command(MenuScreen.goBackCommand);
		Emulator.ready("Номер постановления");
		// Ten digits are no UIN, so the region must come from an OKATO.
		Emulator.fill(2, "1000000025");
		Emulator.choose("Далее");
		Emulator.ready("ОКАТО");
		Emulator.press(Emulator.UP);
		// The prefix 45 gives the same Moscow recipients as the UIN above.
		Emulator.type("45000000");
		Emulator.choose("Далее");
		Emulator.waitForText("Получатель платежа: УФК по г. Москве (ГИБДД)");
		Emulator.command(MenuScreen.selectCommand);
		Emulator.ready("Квартира");
		// One value for each of the nine payer fields of the fine provider, in its order from
		// first name to flat.
		String[] payer = { "Иван", "Иванов", "Иванович", "Москва", "Москва", "Тверская", "1", "1", "1" };
		for (int i = 0; i < payer.length; i++)
		{
			Emulator.fill(1 + 2 * i, payer[i]);
		}
		Emulator.choose("Далее");
		pay("500"); // the fine on that post number
		// The fines provider has no fee, so only the 500.00 roubles are debited.
		assertEquals(before - 50000, Emulator.balance("RUB"));
	}

	/** A plastic card by courier; a region the courier does not reach is refused. */
	@Test
	public void cardOrderRefusesARegionWithoutCourierThenPays() throws Exception
	{
		long before = Emulator.balance("RUB");
		open("Банковские карты", "Заказ пластиковой карты");
		// First name, surname, patronymic, a ten-digit passport number and its issuer.
		String[] person = { "Иван", "Иванов", "Иванович", "4510123456", "ОВД Тверской" };
		for (int i = 0; i < person.length; i++)
		{
			Emulator.fill(1 + 2 * i, person[i]);
		}
		Emulator.choose("Далее");
		Emulator.ready("Почта России");
		Emulator.choose("Курьерская служба");
		Emulator.ready("Новосибирская область");
		Emulator.choose("Новосибирская область");
		Emulator.waitForText("Доставка карты в этот регион выбранным способом невозможна.");
		Emulator.command(MenuScreen.okCommand);
		Emulator.choose("Москва");
		Emulator.ready("Зеленоград");
		// The first Москва picked the region; this one picks the city listed beside Зеленоград.
		Emulator.choose("Москва");
		Emulator.ready("Индекс");
		Emulator.type("101000");
		Emulator.fill(3, "Москва");
		Emulator.fill(5, "Тверская");
		Emulator.fill(7, "1");
		Emulator.choose("Далее");
		pay(null); // the courier's price
		assertEquals(before - 42500, Emulator.balance("RUB"));
	}

	/** Utility bills for March to May; the range given the wrong way round is refused; saved as a favourite, it opens on that range. */
	@Test
	public void utilityPeriodRefusesAReversedRangeThenPays() throws Exception
	{
		long before = Emulator.balance("RUB");
		open("Коммунальные услуги", "ЖКУ Москвы");
		Emulator.choose("За период");
		Emulator.pick(4, "Март");
		// January comes before March, so the range runs backwards.
		Emulator.pick(6, "Январь");
		Emulator.choose("Далее");
		Emulator.waitForText("Период указан неверно");
		Emulator.command(MenuScreen.okCommand);
		Emulator.pick(6, "Май");
		Emulator.choose("Далее");
		Emulator.ready("Лицевой счет");
		// The period is sent as month/month/year of the current year, so March to May reads 03/05.
		// A run across New Year can fail here.
		assertTrue(Emulator.describe(Emulator.screen()).contains("03/05/" + Calendar.getInstance().get(Calendar.YEAR)));
		Emulator.type("1234567890");
		Emulator.focus("0.00");
		Emulator.type("100");
		Emulator.payAsFavourite(Emulator.screen(), "ЖКУ весна");
		// The utility provider takes no fee.
		assertEquals(before - 10000, Emulator.balance("RUB"));
		Emulator.choose("Избранное"); // the saved payment opens on its period, March to May
		Emulator.waitForText("ЖКУ весна");
		Emulator.choose("ЖКУ весна");
		Emulator.ready("За период");
		assertTrue(Emulator.describe(Emulator.screen()), Emulator.describe(Emulator.screen()).contains("С месяца по месяц: | Март |  | Май"));
	}

	/** From the main menu through the catalogue to the provider's first screen. */
	private static void open(String group, String provider) throws Exception
	{
		Emulator.openProvider(group, provider);
		// Only the first four characters are compared, since the form's title can be longer than
		// the catalogue name. A provider name shorter than four characters would throw.
		Emulator.waitUntil(() -> Emulator.screen().getTitle().startsWith(provider.substring(0, 4))
				&& Emulator.screen().getSelectedIndex() >= 0, 20000);
	}

	/** On the amount form: the amount (if given), Оплатить, the confirmation, the stand-in's answer. */
	private static void pay(String amount) throws Exception
	{
		Emulator.ready("Сумма к зачислению");
		// With null, the amount the form already shows is paid.
		if (amount != null)
		{
			Emulator.focus("0.00");
			Emulator.type(amount);
		}
		Emulator.pay();
	}
}
