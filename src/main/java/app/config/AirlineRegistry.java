/*
 * Registers a fixed set of airline payment providers under one parent group, each a provider whose
 * only input field is a booking code. refreshOptions builds one instance per airline, sets its
 * display data and currency values, and hands it to ProviderRepository.register. The website field
 * it fills is read later by PaymentScreen to tell the user where to book.
 */
package app.config;

import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.Provider;
import app.payment.ProviderRepository;

public final class AirlineRegistry extends Provider {
	public static int groupId = 930;
	public String website;

	/**
	 * Each of the nine blocks builds a fresh instance, so every registered provider is a separate
	 * object. parentId is copied from the static groupId at call time, so a change to groupId only
	 * affects calls made after it. All of them use currency code 643, the same code Money defaults
	 * to.
	 */
	public static void refreshOptions() {
		AirlineRegistry t = new AirlineRegistry();
		t.name = "S7";
		t.providerId = 982;
		t.sortOrder = 1;
		t.website = "http://www.s7.ru";
		t.setCurrencyValues(643, 3.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "SkyExpress";
		t.providerId = 649;
		t.sortOrder = 2;
		t.website = "http://www.skyexpress.ru";
		t.setCurrencyValues(643, 3.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "Туринфо группа РФР";
		t.providerId = 946;
		t.sortOrder = 3;
		t.website = "http://www.tgt.ru";
		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "На Борту";
		t.providerId = 1285;
		t.sortOrder = 4;
		t.website = "http://www.nabortu.ru";
		t.setCurrencyValues(643, 1.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "Нордавия";
		t.providerId = 1268;
		t.sortOrder = 5;
		t.website = "http://www.nordavia.ru/";
		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "Авиалинии Кубани";
		t.providerId = 20229;
		t.sortOrder = 6;
		t.website = "http://www.kuban.aero/";
		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "Уральские Авиалинии";
		t.providerId = 20230;
		t.sortOrder = 7;
		t.website = "http://www.uralairlines.ru";
		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "RusLine";
		t.providerId = 21314;
		t.sortOrder = 8;
		t.website = "http://www.rusline.aero";

		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
		t = new AirlineRegistry();
		t.name = "АЭРОФЛОТ Российские авиалинии";
		t.providerId = 20536;
		t.sortOrder = 9;
		t.website = "http://www.aeroflot.ru";
		t.setCurrencyValues(643, 0.0, 0, 0);
		t.parentId = groupId;
		ProviderRepository.register(t);
	}

	/**
	 * The field list must be set before reload() runs. reload() runs inside the constructor, so it
	 * sees the field list but none of the values that refreshOptions assigns afterwards.
	 */
	public AirlineRegistry() {
		super();
		AccountList list;
		list = new AccountList();
		// The single requisite has type "account", and PaymentScreen.addRequisiteField looks for
		// that type. Its pattern \w+ accepts one or more word characters.
		list
				.addElement(new AccountItem("account", "\\w+"
						, "Код брони",
						15, (byte) 0));
		setFieldList(list);
		this.reload();
	}
}
