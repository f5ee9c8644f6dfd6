/*
 * Runs a multi-screen wizard that gathers transfer details before opening the payment form. It
 * starts with an info screen and a payment-method choice. Card users enter a card number, which
 * starts a lookup of the sender and saved recipients; cash users go straight to the sender's name.
 * Each screen is a ChoiceList whose Next and Back commands arrive at onComponentEvent, which picks
 * the next screen from the current one. Text inputs live in each AccountItem's data and are copied
 * into displayText only when a step validates. handleResponse fills the sender inputs from the
 * lookup and then shows the sender screen.
 */
package app.rennora;

import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.ApiRequest;
import app.payment.AuthScreens;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

import util.AppUtils;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class TransferScreen implements ResponseHandler, ComponentListener {
    /**
     * Payment whose account parameters this wizard fills. It also supplies the provider and is
     * passed to the payment form at the end.
     */
    private PaymentItem context;
    private final ChoiceList rennoraItem;
    private final ChoiceList paymentMethodField;
    private final ChoiceList cardField;
    private final ChoiceList receiverField;
    private final ChoiceList senderField;
    private final ChoiceList recipientChoiceField;
    /**
     * Points to the picker most recently built by bindParam. It is replaced each time the receiver
     * screen is refilled.
     */
    private DatePicker countryChoice;
    /**
     * One list reused for every card lookup. Its sender names and recipients are overwritten only
     * by what a new response contains.
     */
    private RecipientList recipients;
    /**
     * Carries no tag, which marks it as the new-receiver choice. It is always added last to the
     * recipient screen.
     */
    private final FormItem newRecipientItem;
    private AccountItem senderLastNameParam;
    private AccountItem senderFirstNameParam;
    private AccountItem senderMiddleNameParam;
    private AccountItem receiverLastNameParam;
    private AccountItem receiverFirstNameParam;
    private AccountItem receiverMiddleNameParam;

    /**
     * Builds every screen up front and shows the info screen first. The card and sender screens
     * are filled only here, while the receiver and recipient screens are rebuilt again later.
     */
    public TransferScreen(PaymentItem task) {
        this.rennoraItem = new ChoiceList("Rennora");
        this.paymentMethodField = new ChoiceList("Способ оплаты");
        this.cardField = new ChoiceList("");
        this.senderField = new ChoiceList("ФИО отправителя");
        this.recipientChoiceField = new ChoiceList("Выбор получателя");
        this.receiverField = new ChoiceList("ФИО получателя");
        this.newRecipientItem = FormItem.createCommandItem("Новый получатель", (Image)null, AuthScreens.nextItemCommand, 0);
        this.recipients = new RecipientList();
        this.context = task;
        AccountList accountInfo = this.context.getAccountInfo();
        // The name parameters are looked up once and kept in fields, so validation, recipient
        // selection and the lookup response can set displayText on them directly.
        String type = "rem-sname";
        this.senderLastNameParam = accountInfo.findByType(type);
        type = "rem-fname";
        this.senderFirstNameParam = accountInfo.findByType(type);
        type = "rem-pname";
        this.senderMiddleNameParam = accountInfo.findByType(type);
        type = "rec-sname";
        this.receiverLastNameParam = accountInfo.findByType(type);
        type = "rec-fname";
        this.receiverFirstNameParam = accountInfo.findByType(type);
        type = "rec-pname";
        this.receiverMiddleNameParam = accountInfo.findByType(type);
        ChoiceList screen = this.rennoraItem;
        screen.selectable = false;
        screen.add(FormItem.createHeader("Адрес кассы или офиса получения перевода можно узнать в справочной службе ЮНИСТРИМ 8 800 333-22-44(бесплатный звонок по России) и +7 (495)744-55-55, по телефону банка-партнера (указан в СМС) или на сайте http://www.rennora.ru."));
        this.rennoraItem.add(FormItem.createFromCommand(AuthScreens.nextItemCommand));
        this.rennoraItem.commandBar.addCommand(AuthScreens.nextItemCommand);
        this.rennoraItem.commandBar.addCommand(MenuScreen.goBackCommand);
        this.rennoraItem.commandBar.addListener(this);
        // Shown before the remaining screens are built. Those screens are reached only through
        // onComponentEvent.
        ChoiceList.show(this.rennoraItem);
        screen = this.paymentMethodField;
        screen.selectable = false;
        // The card and cash tags decide the branch taken after the method step, and again after
        // the sender step.
        FormItem firstMethodItem = FormItem.createCommandItem("С картой Rennora", (Image)null, AuthScreens.nextItemCommand, 0);
        firstMethodItem.tag = "card";
        FormItem secondMethodItem = FormItem.createCommandItem("Без карты", (Image)null, AuthScreens.nextItemCommand, 0);
        secondMethodItem.tag = "cash";
        screen.add(firstMethodItem);
        screen.add(secondMethodItem);
        screen.commandBar.addCommand(MenuScreen.goBackCommand);
        screen.commandBar.addListener(this);
        screen = this.cardField;
        screen.selectable = false;
        // The card parameter has a non-empty type, so bindParam gives it a text input stored in
        // its data.
        this.bindParam(this.context.getAccountInfo().findByType("card"), this.cardField);
        screen.add(FormItem.createFromCommand(AuthScreens.nextItemCommand));
        screen.commandBar.addCommand(AuthScreens.nextItemCommand);
        screen.commandBar.addCommand(MenuScreen.goBackCommand);
        screen.commandBar.addListener(this);
        screen = this.senderField;
        screen.selectable = false;
        this.bindParam(this.senderLastNameParam, this.senderField);
        this.bindParam(this.senderFirstNameParam, this.senderField);
        this.bindParam(this.senderMiddleNameParam, this.senderField);
        screen.add(FormItem.createFromCommand(AuthScreens.nextItemCommand));
        screen.commandBar.addCommand(AuthScreens.nextItemCommand);
        screen.commandBar.addCommand(MenuScreen.goBackCommand);
        screen.commandBar.addListener(this);
        // No lookup has run yet, so the recipient screen starts with only the new-receiver entry.
        this.fillReceiverFields();
        this.fillRecipientChoice();
    }

    /**
     * Rebuilds the recipient screen from the current list, one entry per recipient. Each label is
     * firstName, a space, then middleName and a space when it is not null, then lastName. The
     * recipient object becomes the entry's tag, and the new-receiver entry goes last.
     */
    private void fillRecipientChoice() {
        this.recipientChoiceField.clear();
        // The reused new-receiver item is deselected, so a selection from an earlier pass does not
        // carry into the rebuilt list.
        this.newRecipientItem.deselect();
        this.recipientChoiceField.selectable = false;

        for(int index = 0; index < this.recipients.size(); ++index) {
            FormItem item = FormItem.createCommandItem("" + ((Recipient)this.recipients.elementAt(index)).firstName + " " + (((Recipient)this.recipients.elementAt(index)).middleName == null ? "" : ((Recipient)this.recipients.elementAt(index)).middleName + " ") + ((Recipient)this.recipients.elementAt(index)).lastName, (Image)null, AuthScreens.nextItemCommand, 0);
            item.tag = this.recipients.elementAt(index);
            this.recipientChoiceField.add(item);
        }

        this.recipientChoiceField.add(newRecipientItem);
        this.recipientChoiceField.commandBar.addCommand(MenuScreen.goBackCommand);
        this.recipientChoiceField.commandBar.addListener(this);
    }

    /**
     * Clears and refills the receiver screen, so its inputs are built from the receiver
     * parameters' current displayText.
     */
    private void fillReceiverFields() {
        this.receiverField.clear();
        this.receiverField.selectable = false;
        this.bindParam(this.receiverLastNameParam, this.receiverField);
        this.bindParam(this.receiverFirstNameParam, this.receiverField);
        this.bindParam(this.receiverMiddleNameParam, this.receiverField);
        // The empty-typed parameter makes bindParam add the country picker instead of a text
        // input.
        this.bindParam(this.context.getAccountInfo().findByType(""), this.receiverField);
        this.receiverField.add(FormItem.createFromCommand(AuthScreens.nextItemCommand));
        this.receiverField.commandBar.addCommand(AuthScreens.nextItemCommand);
        this.receiverField.commandBar.addCommand(MenuScreen.goBackCommand);
        this.receiverField.commandBar.addListener(this);
    }

    /**
     * Adds either a country picker, for the empty-typed parameter, or a captioned text input. For
     * a text input the form is stored in param.data, where validateParam, recipient selection and
     * handleResponse find it later.
     */
    private void bindParam(AccountItem param, ChoiceList screen) {
        if ("".equals(param.type)) {
            RennoraProvider provider = (RennoraProvider)this.context.getWallet();
            Vector items = new Vector(provider.getCountries().size());
            Component selected = null;

            FormItem countryItem;
            // Lists enabled countries only. A stored code is matched only when non-empty: "481"
            // selects the entry with code 481, while a disabled country's code or no code falls
            // back to the first enabled entry.
            for(int index = 0; index < provider.getCountries().size(); ++index) {
                if (((AppInfo)provider.getCountries().elementAt(index)).isEnabled()) {
                    countryItem = FormItem.createWithIcon(((AppInfo)provider.getCountries().elementAt(index)).getName(), (Image)null);
                    countryItem.tag = provider.getCountries().elementAt(index);
                    items.addElement(countryItem);
                    if (param.displayText != null && param.displayText.length() > 0 && Integer.parseInt(param.displayText) == ((AppInfo)provider.getCountries().elementAt(index)).getCode()) {
                        selected = countryItem;
                    }
                }
            }

            screen.addText(AppUtils.caption(""));
            this.countryChoice = new DatePicker("", items);
            this.countryChoice.addListener(this);
            screen.add(this.countryChoice);
            // Needs at least one enabled country, since elementAt(0) throws on an empty vector.
            if (selected == null) {
                selected = (Component)items.elementAt(0);
            }

            this.countryChoice.setSelected(selected);
        } else {
            screen.addText(AppUtils.caption(param.label));
            String pattern = param.pattern;
            int maxLength = param.maxLength;
            String value = param.displayText;
            param.isAccount();
            this.context.getWallet();
            // The input is built from the parameter's pattern, max length and current displayText,
            // so entered or fetched values reappear.
            PaymentInputForm inputForm = PaymentInputForm.createForm(pattern, maxLength, value);
            screen.add(inputForm);
            param.data = inputForm;
        }
    }

    /**
     * Returns true without touching displayText when the parameter has no input. An unfilled input
     * gets focus and an error alert naming the field, and the step stops. Otherwise the input's
     * current value becomes displayText.
     */
    private boolean validateParam(AccountItem param, ChoiceList screen) {
        PaymentInputForm inputForm = (PaymentInputForm)param.data;
        if (inputForm == null) {
            return true;
        } else if (!inputForm.isFilled()) {
            screen.focus(inputForm);
            ChoiceList.showAlert("", AlertType.ERROR, "Неверно указан реквизит: \"" + param.label + "\"");
            return false;
        } else {
            this.context.getWallet();
            param.isAccount();
            param.displayText = inputForm.currentValue();
            return true;
        }
    }

    /**
     * Checks only the screen passed in. The sender and receiver screens need last and then first
     * name, the method screen needs a selection, and the card screen needs the card input. Because
     * && short-circuits, only the first failing field gets focus and an alert.
     */
    private boolean isStepComplete(ChoiceList screen) {
        boolean complete = false;
        if (screen == this.senderField && this.validateParam(this.senderLastNameParam, this.senderField) && this.validateParam(this.senderFirstNameParam, this.senderField)) {
            complete = true;
        } else if (screen == this.paymentMethodField && this.paymentMethodField.getSelectedItem() != null) {
            complete = true;
        } else if (screen == this.receiverField && this.validateParam(this.receiverLastNameParam, this.receiverField) && this.validateParam(this.receiverFirstNameParam, this.receiverField)) {
            complete = true;
        } else if (screen == this.cardField && this.validateParam(this.context.getAccountInfo().findByType("card"), this.cardField)) {
            complete = true;
        }

        return complete;
    }

    /**
     * One handler for the country picker and every screen's command bar. Event 1 is a picker
     * selection, and event 3 carries a command read with getBackCommand. The current ChoiceList
     * decides which transition runs.
     */
    public final void onComponentEvent(Component source, short event) {
        // Stores the selected country's code as decimal text in the empty-typed parameter.
        if (event == 1 && source == this.countryChoice) {
            AppInfo country = (AppInfo)((DatePicker)source).getSelected().tag;
            this.context.getAccountInfo().findByType("").displayText = String.valueOf(country.getCode());
        }

        if (event == 3) {
            Command command;
            // Back on any screen returns to the previous one.
            if ((command = source.getBackCommand()) == MenuScreen.goBackCommand) {
                ChoiceList.goBack();
                return;
            }

            if (command == AuthScreens.nextItemCommand) {
                if (ChoiceList.getCurrent() == this.rennoraItem) {
                    ChoiceList.show(this.paymentMethodField);
                    return;
                }

                // Method step: card leads to the card-number screen and cash to the sender screen.
                // A selected item with any other tag does nothing.
                if (ChoiceList.getCurrent() == this.paymentMethodField && this.isStepComplete(this.paymentMethodField)) {
                    if (!"card".equals(this.paymentMethodField.getSelectedItem().tag)) {
                        if ("cash".equals(this.paymentMethodField.getSelectedItem().tag)) {
                            ChoiceList.show(this.senderField);
                        }

                        return;
                    }

                    ChoiceList.show(this.cardField);
                    return;
                }

                // A valid card only starts the lookup. The next screen is shown by handleResponse
                // once a reply arrives.
                if (ChoiceList.getCurrent() == this.cardField && this.isStepComplete(this.cardField)) {
                    this.recipients.request(this, this.context.getAccountInfo().findByType("card").displayText);
                    return;
                }

                if (ChoiceList.getCurrent() == this.recipientChoiceField) {
                    // A null tag means the new-receiver entry. Receiver names are cleared and the
                    // country is reset to 27, the code of the first country in the provider table.
                    // The receiver screen is rebuilt so its inputs start from these values.
                    if (this.recipientChoiceField.getSelectedItem().tag == null) {
                        this.receiverFirstNameParam.displayText = null;
                        this.receiverMiddleNameParam.displayText = null;
                        this.receiverLastNameParam.displayText = null;
                        this.context.getAccountInfo().findByType("").displayText = "27";
                        this.fillReceiverFields();
                        ChoiceList.show(this.receiverField);
                        return;
                    } else {
                        Recipient recipient;
                        // Saved recipient: the names go into displayText and any existing inputs,
                        // and rec-id is set. The payment form then opens directly, skipping the
                        // receiver screen.
                        recipient = (Recipient)this.recipientChoiceField.getSelectedItem().tag;
                        this.receiverFirstNameParam.displayText = recipient.firstName;
                        this.receiverMiddleNameParam.displayText = recipient.middleName;
                        this.receiverLastNameParam.displayText = recipient.lastName;
                        if (this.receiverLastNameParam.data != null) {
                            ((PaymentInputForm)this.receiverLastNameParam.data).distributeInput(recipient.lastName);
                        }

                        if (this.receiverFirstNameParam.data != null) {
                            ((PaymentInputForm)this.receiverFirstNameParam.data).distributeInput(recipient.firstName);
                        }

                        if (this.receiverMiddleNameParam.data != null) {
                            ((PaymentInputForm)this.receiverMiddleNameParam.data).distributeInput(recipient.middleName);
                        }

                        this.context.getAccountInfo().findByType("rec-id").displayText = recipient.recipientId;
                        PaymentForm.show(this.context);
                        return;
                    }
                }

                // Sender step: card users choose from the recipient list, rebuilt from the latest
                // lookup, while cash users enter a receiver by hand.
                if (ChoiceList.getCurrent() == this.senderField && this.isStepComplete(this.senderField) && this.paymentMethodField.getSelectedItem() != null) {
                    if ("card".equals(this.paymentMethodField.getSelectedItem().tag)) {
                        this.fillRecipientChoice();
                        ChoiceList.show(this.recipientChoiceField);
                        return;
                    }

                    if ("cash".equals(this.paymentMethodField.getSelectedItem().tag)) {
                        ChoiceList.show(this.receiverField);
                    }

                    return;
                }

                // Receiver step ends the wizard by opening the payment form with the filled
                // parameters.
                if (ChoiceList.getCurrent() == this.receiverField && this.isStepComplete(this.receiverField)) {
                    PaymentForm.show(this.context);
                    return;
                }
            }
        }

    }

    /**
     * Copies the sender names that parseResponse stored on recipients into the parameters and into
     * any bound inputs. It then shows the sender screen so the user can check them, and returns
     * false.
     */
    public final boolean handleResponse(XmlCommand command, String message, ApiRequest request, int code) {
        this.senderLastNameParam.displayText = this.recipients.senderLastName;
        this.senderFirstNameParam.displayText = this.recipients.senderFirstName;
        this.senderMiddleNameParam.displayText = this.recipients.senderMiddleName;
        if (this.senderLastNameParam.data != null) {
            ((PaymentInputForm)this.senderLastNameParam.data).distributeInput(this.recipients.senderLastName);
        }

        if (this.senderFirstNameParam.data != null) {
            ((PaymentInputForm)this.senderFirstNameParam.data).distributeInput(this.recipients.senderFirstName);
        }

        if (this.senderMiddleNameParam.data != null) {
            ((PaymentInputForm)this.senderMiddleNameParam.data).distributeInput(this.recipients.senderMiddleName);
        }

        ChoiceList.show(this.senderField);

        return false;
    }

    /**
     * Rejections, faults and error codes are all passed to the shared AuthScreens handler, and its
     * result is returned unchanged.
     */
    public final boolean handleRejection(XmlCommand command, String message, ApiRequest request) {
        return AuthScreens.instance.handleRejection(command, message, request);
    }

    public final boolean handleFault(XmlCommand command, String message, ApiRequest request) {
        return AuthScreens.instance.handleFault(command, message, request);
    }

    public final boolean handleErrorCode(XmlCommand command, String message, int code) {
        return AuthScreens.instance.handleErrorCode(command, message, code);
    }
}
