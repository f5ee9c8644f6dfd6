/*
 * Describes the provider as a lazily created shared instance. It holds the name, ids, currency
 * values, the ordered account fields a payment carries, and a fixed country table with codes and
 * an enabled flag. The first field, with an empty type, holds the chosen country code. The card
 * and name fields are filled through the screens, while account and rec-id are flagged fields;
 * rec-id is set when a saved recipient is picked. As a Task it registers a newly built provider
 * with ProviderRepository.
 */
package app.rennora;

import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.Provider;
import app.payment.ProviderRepository;
import app.payment.ProgressListener;
import app.payment.Account;
import app.payment.Task;

import java.util.Vector;

public final class RennoraProvider extends Provider implements Task {
    /**
     * Static field templates shared by every instance. The patterns allow up to 16 card digits and
     * one or more word characters for last and first names, while middle names may be empty. The
     * trailing number is 3 for the card, 1 for sender names and 2 for receiver names.
     */
    private static AccountItem cardParam = new AccountItem("card", "\\d{0,16}", "Номер Rennora карты", 3);
    private static AccountItem senderLastNameParam = new AccountItem("rem-sname", "\\w+", "Фамилия отправителя", 1);
    private static AccountItem senderFirstNameParam = new AccountItem("rem-fname", "\\w+", "Имя отправителя", 1);
    private static AccountItem senderMiddleNameParam = new AccountItem("rem-pname", "\\w*", "Отчество отправителя", 1);
    private static AccountItem receiverLastNameParam = new AccountItem("rec-sname", "\\w+", "Фамилия получателя", 2);
    private static AccountItem receiverFirstNameParam = new AccountItem("rec-fname", "\\w+", "Имя получателя", 2);
    private static AccountItem receiverMiddleNameParam = new AccountItem("rec-pname", "\\w*", "Отчество получателя", 2);
    private final Vector countries;
    private final Vector placeholders;
    private static RennoraProvider instance;

    /**
     * Returns the shared instance, building it on the first call only.
     */
    public static RennoraProvider refreshOptions() {
        if (instance == null)
            instance = new RennoraProvider();

        return instance;
    }

    private RennoraProvider() {
        this.countries = new Vector(8);
        this.placeholders = new Vector(2);
        this.name = "Rennora";
        this.parentId = 1652;
        this.sortOrder = 2;
        this.setCurrencyValues(643, 2.5D, 5000L, 0L);
        this.providerId = 1472;
        AccountList fields = new AccountList();
        // Empty-typed slot for the country code. Screens reach it through findByType("") and read
        // or write its displayText.
        fields.addElement(new AccountItem("", "", (String) null, 0));
        fields.addElement(cardParam);
        fields.addElement(senderLastNameParam);
        fields.addElement(senderFirstNameParam);
        fields.addElement(senderMiddleNameParam);
        fields.addElement(receiverLastNameParam);
        fields.addElement(receiverFirstNameParam);
        fields.addElement(receiverMiddleNameParam);
        // The phone is read from Account once, when this provider is constructed.
        fields.addElement(AccountItem.createFlagged("account", Account.getInstance().getPhone()));
        // rec-id starts null. The transfer screen fills it when a saved recipient is chosen.
        fields.addElement(AccountItem.createFlagged("rec-id", null));
        this.setFieldList(fields);
        this.placeholders.addElement("");
        this.placeholders.addElement("");
        // Table order is the display order. The boolean is what isEnabled reports: the transfer
        // screen lists only enabled entries, while the amount screen lists all of them.
        this.countries.addElement(new AppInfo("Россия", 27, true));
        this.countries.addElement(new AppInfo("Азербайджан", 30, true));
        this.countries.addElement(new AppInfo("Армения", 95, true));
        this.countries.addElement(new AppInfo("Грузия", 572, true));
        this.countries.addElement(new AppInfo("Казахстан", 481, true));
        this.countries.addElement(new AppInfo("Киргизия", 227, true));
        this.countries.addElement(new AppInfo("Таджикистан", 1507, true));
        this.countries.addElement(new AppInfo("Узбекистан", 133, true));
        this.countries.addElement(new AppInfo("Украина", 1313, false));
        this.countries.addElement(new AppInfo("Молдова", 811, false));
        this.countries.addElement(new AppInfo("США", 840, false));
        this.countries.addElement(new AppInfo("Беларусь", 8240, false));
        this.countries.addElement(new AppInfo("Израиль", 8241, false));
        this.countries.addElement(new AppInfo("Турция", 8267, false));
        this.countries.addElement(new AppInfo("Вьетнам", 2521, false));
        this.countries.addElement(new AppInfo("Абхазия", 289880, false));
        this.countries.addElement(new AppInfo("Китай", 1469, false));
        // reload is called only after the field list and country table are in place.
        this.reload();
    }

    /**
     * Returns the live vector itself. Both screens index into it directly.
     */
    public final Vector getCountries() {
        return this.countries;
    }

    /**
     * Shows a loading message only when a listener is given, then registers a provider built
     * through the private constructor rather than the shared instance.
     */
    public final void execute(ProgressListener listener) {
        if (listener != null) {
            listener.showMessage("Загрузка провайдера Юнистрим");
        }

        ProviderRepository.register(new RennoraProvider());
    }
}
