/*
 * Builds and runs the generic payment screen. A static entry point routes a copied payment item
 * either to a provider-specific flow or to show. show picks a PaymentForm subclass and fills a
 * ChoiceList with requisite inputs, amount and debit rows, commission text, a payment-method
 * picker, comment and favorite controls. It then either requests cross rates or draws the rate
 * row. User actions come back through onComponentEvent, which validates the form before showing
 * confirmation details, saving a favorite or sending the payment. Server replies arrive through
 * the ResponseHandler methods, and the form holds its payment item and widgets until release
 * clears them.
 */
package app.payment;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.bank.PaymentFormController;
import app.bank.WalletPaymentScreen;
import qiwi.card.CardForm;
import qiwi.card.PaymentWizard;
import app.config.AirlineRegistry;
import app.config.PaymentScreen;
import app.country.BankPickerForm;
import app.visa.currency.CurrencyForm;
import app.visa.debt.DebtForm;
import app.fines.PaymentPanel;
import app.pfp.PfpRequest;
import app.rates.CrossRates;
import app.receipt.ReceiptForm;
import app.rennora.AmountScreen;
import app.transfer.TransferScreen;
import app.zku.period.PeriodForm;
import app.tariff.AbstractFee;
import app.tariff.Money;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.PaymentInputForm;
import ui.TextInputScreen;
import util.AppUtils;

public class PaymentForm implements ResponseHandler, ComponentListener {
    /**
     * One static command shared by every instance; buildMethodList puts it on the command bar, and
     * onComponentEvent opens the method picker when it fires.
     */
    private static Command methodCommand = new Command("Способ оплаты", Command.SCREEN, 10);
    private DatePicker methodChoice;
    /**
     * Every row lives in this list, and most rebuild steps locate their anchor rows by position in
     * form.items, so row order matters.
     */
    protected final ChoiceList form = new ChoiceList();
    protected PaymentItem payment;
    private TextInputScreen nameField;
    private FormItem methodLabel;
    /**
     * These labels are created once and reused, so the contains/remove calls in the rebuild
     * methods find the same objects on every pass.
     */
    protected final FormItem amountLabel = new FormItem("");
    protected final FormItem debitLabel = new FormItem("Сумма к списанию:");
    /**
     * amountField holds the editable amount to credit; feeField is read-only and shows the
     * selected option's apply result for that amount.
     */
    protected PaymentInputForm amountField;
    protected PaymentInputForm feeField;
    private final FormItem rateLabel = new FormItem("Справочный курс: ");
    /**
     * Stays null until updateRateInfo first needs a rate row; each call replaces it with a new
     * input.
     */
    private PaymentInputForm rateInput = null;
    private CrossRates crossRates = CrossRates.getInstance();
    private FormItem commissionLabel = new FormItem("");
    private FormItem fixedCommissionLabel = new FormItem("");
    private FormItem extraLabel = new FormItem("");
    private FormItem infoLabel = new FormItem("");
    private FormItem additionalLabel = new FormItem("");
    private FormItem noteLabel = new FormItem("");
    private FormItem favoriteItem;
    protected FormItem commentLabel;
    protected TextInputScreen commentField;

    /**
     * Only the result of source.copy() is used from here on, so source itself is never passed to a
     * screen.
     */
    public static void start(PaymentItem source) {
        PaymentItem item = source.copy();
        // some providers have their own payment flow
        if (item.getWallet().parentId == 929 && item.getWallet().providerId != 628 && item.getWallet().providerId != 21377) {
            (new PaymentFormController()).start(item);
        } else if (item.getWallet().providerId == 1973) {
            (new app.fines.PaymentForm()).start(item);
        } else if (item.getWallet().providerId == 21303) {
            (new PaymentWizard()).start(item);
        } else if (item.getWallet().providerId == 1715) {
            (new PeriodForm()).showPeriodForm(item);
        } else if (item.getWallet().providerId == 1472) {
            new app.rennora.TransferScreen(item);
        } else {
            // Anything not claimed by the branches above goes to show, which picks a screen class
            // by provider id.
            show(item);
        }
    }

    /**
     * The screen is chosen in layers: the switch on providerId, then the airline-group parent
     * check, then the parentId 929 rule, each overriding the one before. Plain PaymentForm is used
     * only when none matched; for example, id 99 under the airline group ends up as PaymentScreen,
     * not TransferScreen.
     */
    public static void show(PaymentItem paymentItem) {
        PaymentForm paymentForm = null;
        switch (paymentItem.getWallet().providerId) {
            case 99:
                paymentForm = new TransferScreen();
                break;
            case 198:
                paymentForm = new DebtForm();
                break;
            case 944:
                paymentForm = (new CurrencyForm());
                break;
            case 1472:
                paymentForm = (new AmountScreen());
                break;
            case 1895:
                paymentForm = new ReceiptForm();
                break;
            case 1960:
            case 1963:
            case 20082:
            case 21012:
            case 21013:
                paymentForm = new ErrorAlert(paymentItem.getWallet().providerId);
                break;
            case 1973:
                paymentForm = new PaymentPanel();
                break;
            case 21303:
                paymentForm = new CardForm();
                break;
            case 21377:
                paymentForm = new PfpRequest();
                break;
            case 22481:
                paymentForm = new BankPickerForm();
        }

        if (paymentItem.getWallet().getParent() != null && paymentItem.getWallet().getParent().providerId == AirlineRegistry.groupId) {
            paymentForm = new PaymentScreen();
        }

        if (paymentItem.getWallet().parentId == 929 && paymentItem.getWallet().providerId != 628 && paymentItem.getWallet().providerId != 21377) {
            paymentForm = new WalletPaymentScreen();
        }

        if (paymentForm == null) {
            paymentForm = new PaymentForm();
        }

        // setup must run first: it sets payment and fills the form that the rate checks below
        // read.
        paymentForm.setup(paymentItem);
        // The form is shown only when it is not already the current screen.
        if (ChoiceList.getCurrent() != paymentForm.form) {
            ChoiceList.show(paymentForm.form);
        }

        boolean missingRate = false;
        // One slot per wallet option, holding that option's currency.
        int[] currencies = new int[paymentForm.payment.getWallet().getOptions().size()];

        for (int index = 0; index < paymentForm.payment.getWallet().getOptions().size(); ++index) {
            currencies[index] = ((AbstractFee) paymentForm.payment.getWallet().getOptions().elementAt(index)).getCurrency();
        }

        // A rate of 0.0 from the wallet currency to any option currency counts as missing; one
        // such option is enough to request rates.
        for (int index = 0; index < currencies.length; ++index) {
            if (CrossRates.getRate(paymentForm.payment.getWallet().getCurrency().getCurrency(), currencies[index]) == 0.0D) {
                missingRate = true;
            }
        }

        // request the missing cross rates first; the rate row is shown once they arrive
        if (missingRate) {
            // This form is the handler, so a get-cross-rates reply redraws the rate row in
            // handleResponse, while any failure releases the form with an alert.
            paymentForm.crossRates.dispatch(paymentForm);
        } else {
            paymentForm.updateRateInfo();
        }

    }

    /**
     * The call order fixes the row order: name, requisites, amounts, commission, method picker,
     * comment, favorite and button. Later rebuilds find their places from rows already present,
     * such as amountField and methodLabel.
     */
    protected void setup(PaymentItem item) {
        this.payment = item;
        this.amountField = PaymentInputForm.createAmountForm(item.getWallet().getCurrency().getCurrency());
        this.feeField = PaymentInputForm.createAmountForm(item.getWallet().getCurrency().getCurrency());
        // An item with no amount takes the empty amount built by the fresh field, so
        // payment.amount is never left empty-but-unset.
        if (this.payment.amount.isEmpty()) this.payment.amount = this.amountField.buildAmount();
        // Amount edits arrive as event 0 in onComponentEvent, which recomputes the fee and the
        // rate row.
        this.amountField.addListener(this);
        this.form.setTitle(item.getAccountNumber());
        this.addCommands();
        this.addNameField();
        this.addRequisites();
        this.addAmounts();
        this.addCommissionInfo();
        this.buildMethodList();
        this.addCommentField();
        this.addFavoriteAndButtons();
    }

    protected void addCommands() {
        this.form.commandBar.addCommand(AuthScreens.cancelCommand);
        this.form.commandBar.addCommand(AuthScreens.payCommand);
        // Save is offered only for items of type 1.
        if (this.payment.type == 1) {
            this.form.commandBar.addCommand(AuthScreens.saveCommand);
        }

        this.form.commandBar.addListener(this);
    }

    /**
     * Removes the old method label, the old picker and the rows tagged 250 and 10, then builds one
     * picker entry per sorted option. The label is reinserted where the old label stood and the
     * picker right after it. For example, a label at 5 gives index 4; the label then goes back to
     * 5 and the picker to 6. Without a label, the rows go at the end.
     */
    private void buildMethodList() {
        int index = this.form.items.indexOf(this.methodLabel);
        if (index == -1) {
            index = this.form.items.size();
        }

        --index;
        this.form.remove(this.methodLabel);
        this.form.remove(this.methodChoice);
        this.form.remove(this.form.findByTagIndex(250));
        this.form.remove(this.form.findByTagIndex(10));
        FormItem selectedItem = null;
        Vector items = new Vector();
        Vector options = this.payment.getWallet().getOptions();
        int count = options.size();
        // AppUtils.sort is handed this copy, never the wallet's own option vector.
        Vector sorted = new Vector(count);
        Enumeration optionEnum = options.elements();

        while (optionEnum.hasMoreElements()) {
            sorted.addElement(optionEnum.nextElement());
        }

        AppUtils.sort(sorted);
        Enumeration sortedEnum = sorted.elements();

        while (sortedEnum.hasMoreElements()) {
            AbstractFee fee = (AbstractFee) sortedEnum.nextElement();
            // option 1771 is never offered as a payment method
            if (fee.getId() != 1771) {
                FormItem item = FormItem.createWithIcon(fee.getName(), (Image) null);
                item.tag = fee;
                items.addElement(item);
                // Matched by identity; if no entry matches, selectedItem stays null and the picker
                // is told to select a null tag.
                if (fee == this.payment.getWallet().getSelectedOption()) {
                    selectedItem = item;
                }
            }
        }

        this.form.commandBar.addCommand(methodCommand);
        this.methodChoice = new DatePicker("Способ оплаты", items);
        this.methodChoice.addListener(new ProviderCommandListener(this));
        this.methodChoice.selectByTag(selectedItem == null ? null : selectedItem.tag);
        this.methodLabel = new FormItem("Способ оплаты");
        // The label and picker are inserted only when no row with tag 450 (label) or 550 (picker)
        // is found; each gets its tag index right after insertion.
        if (!this.form.items.contains(this.form.findByTagIndex(450))) {
            this.form.insertAt(this.methodLabel, ++index);
            this.methodLabel.tagIndex = 450;
        }

        if (!this.form.items.contains(this.form.findByTagIndex(550))) {
            this.form.insertAt(this.methodChoice, ++index);
            ((Component) this.methodChoice).tagIndex = 550;
        }

    }

    /**
     * Stores the new option, then saves the current amounts without requiring a value. Then it
     * rebuilds every row that depends on the option and returns focus to the amount.
     */
    protected final void selectMethod(AbstractFee fee) {
        this.payment.getWallet().setSelectedOption(fee);
        this.validateAmount(true);
        this.addCommands();
        this.addAmounts();
        this.addCommissionInfo();
        this.buildMethodList();
        this.form.focus(this.amountField);
    }

    protected final void refresh() {
        this.updateRateInfo();
    }

    /**
     * The name field is always created so the favorite checkbox can insert it later, but it is
     * placed on the form only for type 1 items.
     */
    protected void addNameField() {
        this.nameField = new TextInputScreen(this.payment.title);
        this.nameField.hint = "Название избранного платежа";
        if (this.payment.type == 1) {
            this.form.add(new FormItem(AppUtils.caption("Название:")));
            this.form.add(this.nameField);
        }
    }

    /**
     * The account returned by findAccount gets the first text input. Every other selectable,
     * unflagged account then gets a text input if it has no fields, or a picker if it has. Each
     * widget is stored in account.data, where validateRequisite reads it back.
     */
    protected void addRequisites() {
        AccountList accounts = this.payment.getAccountInfo();
        AccountItem selected;
        if ((selected = accounts.findAccount()) != null) {
            this.addRequisiteField(selected);
        }

        int count = accounts.size();
        for (int index = 0; index < count; ++index) {
            AccountItem account = (AccountItem) accounts.elementAt(index);
            boolean hasChoices = account.fields != null && account.fields.size() > 0;
            if (account != selected && account.isSelectable() && !account.flagged && !hasChoices) {
                this.addRequisiteField(account);
            } else if (account != selected && account.isSelectable() && !account.flagged && hasChoices) {
                this.form.addText(AppUtils.caption(account.label));
                Vector choices = new Vector(account.fields.size());

                // Entry i pairs options[i] as the visible text with fields[i] as data, so options
                // needs at least as many elements as fields.
                for (int choice = 0; choice < account.fields.size(); ++choice) {
                    choices.addElement(FormItem.createWithData((String) account.options.elementAt(choice), account.fields.elementAt(choice)));
                }

                DatePicker picker = new DatePicker(account.label, choices);
                // An existing displayText preselects the matching choice; otherwise nothing is
                // selected.
                if (account.displayText != null && account.displayText.length() > 0) {
                    picker.selectByTag(account.displayText);
                } else {
                    picker.selectByTag((Object) null);
                }

                picker.setListener(this);
                this.form.add(picker);
                account.data = picker;
            }
        }

    }

    /**
     * Adds a caption and a text input built from the account's pattern, max length and current
     * text. The input is kept in account.data for validation.
     */
    protected void addRequisiteField(AccountItem account) {
        this.form.addText(AppUtils.caption(account.label));
        String pattern = account.pattern;
        int maxLength = account.maxLength;
        String displayText = account.displayText;
        account.isAccount();
        this.payment.getWallet();
        PaymentInputForm input = PaymentInputForm.createForm(pattern, maxLength, displayText);
        this.form.add(input);
        account.data = input;
    }

    /**
     * Adds the amount label and field once, then drops and reinserts the debit label and fee row
     * right after the field, so repeated calls never duplicate them.
     */
    protected void addAmounts() {
        Provider wallet = this.payment.getWallet();
        this.amountLabel.setText("Сумма к зачислению:");
        if (!this.form.items.contains(this.amountLabel)) {
            this.form.add(this.amountLabel);
        }

        // A preset amount on the wallet replaces the item's amount and locks the field.
        this.amountField.setAmount(wallet.hasPresetAmount() ? wallet.presetAmount : this.payment.amount);
        ((Component) this.amountField).selectable = !wallet.hasPresetAmount();
        if (!this.form.items.contains(this.amountField)) {
            this.form.add(this.amountField);
        }

        int index = this.form.items.indexOf(this.amountField);
        this.form.remove(this.debitLabel);
        this.form.remove(this.feeField);
        this.addFeeRow(wallet, index);
    }

    /**
     * index is the amount field's position. With the amount at 7, the debit label goes to 8 and
     * the fee field to 9.
     */
    protected final void addFeeRow(Provider wallet, int index) {
        this.form.insertAt(this.debitLabel, ++index);
        this.feeField.setAmount(wallet.getSelectedOption().apply(this.amountField.buildAmount()));
        ((Component) this.feeField).selectable = false;
        this.form.insertAt(this.feeField, ++index);
    }

    /**
     * Clears the old rate rows, then adds a read-only line only when the selected option's
     * currency differs from the amount's. The line shows a sample of 100 in the amount currency
     * and its converted value, as "A = B". If payment is null after release, nothing is added.
     */
    protected final void updateRateInfo() {
        this.form.remove(this.rateLabel);
        if (this.rateInput != null) {
            this.form.remove(this.rateInput);
        }

        if (this.payment != null && this.payment.getWallet().getSelectedOption().getCurrency() != this.amountField.buildAmount().currency) {
            this.rateInput = PaymentInputForm.createForm("\\w*", 30, null);
            ((Component) this.rateInput).selectable = false;
            // Both inserts ask findInsertIndex again. The label lands before methodLabel, pushing
            // it down, so the rate text lands between the label and methodLabel.
            this.form.insertAt(this.rateLabel, this.findInsertIndex());
            this.form.insertAt(this.rateInput, this.findInsertIndex());
            int amountCurrency = this.amountField.buildAmount().currency;
            int optionCurrency = this.payment.getWallet().getSelectedOption().getCurrency();
            Money sample = new Money(100L, amountCurrency);
            Money converted = sample.withCurrency(optionCurrency);
            String text = String.valueOf((new StringBuffer(String.valueOf(sample.toString()))).append(" = ").append(converted.toString()));
            this.rateInput.setText(text);
        }

        // Runs in both branches, so a row that was only removed is also redrawn.
        this.form.layoutChanged();
    }

    // rate rows go above the payment method label, or above the comment when that label is missing
    private int findInsertIndex() {
        // Returns -1 when neither the method label nor the comment label is on the form.
        int index = this.form.items.indexOf(this.methodLabel);
        if (index == -1) {
            index = this.form.items.indexOf(this.commentLabel);
        }

        return index;
    }

    /**
     * Removes all commission labels, then inserts those that apply in order right after the fee
     * field, or after the amount field without one. The order is the percentage with its maximum
     * and minimum, then the fixed fee, then the option's extra percentage.
     */
    protected final void addCommissionInfo() {
        AbstractFee fee = this.payment.getWallet().getSelectedOption();
        this.form.remove(this.commissionLabel);
        this.form.remove(this.fixedCommissionLabel);
        this.form.remove(this.extraLabel);
        this.form.remove(this.infoLabel);
        this.form.remove(this.additionalLabel);
        this.form.remove(this.noteLabel);
        int index;
        if ((index = this.form.items.indexOf(this.feeField)) == -1) {
            index = this.form.items.indexOf(this.amountField);
        }

        this.amountField.buildAmount();
        double percent = fee.getTariff().getPercent();
        Money minimum = fee.getTariff().getMinimum();
        Money maximum = fee.getTariff().getMaximum();
        Money fixed = fee.getTariff().getFixed();
        double additional = fee.getPercent();
        String text;
        if (percent != 0.0D) {
            // For example, a percent of 2.5 with a maximum and minimum reads "Комиссия: 2.5%. Не
            // более X. Не менее Y".
            text = String.valueOf((new StringBuffer("Комиссия: ")).append(percent).append("%"));
            if (maximum != null) {
                text = String.valueOf((new StringBuffer(String.valueOf(text))).append(". Не более ").append(maximum.toString()));
            }

            if (minimum != null) {
                text = String.valueOf((new StringBuffer(String.valueOf(text))).append(". Не менее ").append(minimum.toString()));
            }

            this.commissionLabel.setText(text);
            this.form.insertAt(this.commissionLabel, ++index);
        }

        if (fixed != null) {
            text = String.valueOf((new StringBuffer("Фиксированная комиссия: ")).append(fixed.toString()));
            this.fixedCommissionLabel.setText(text);
            this.form.insertAt(this.fixedCommissionLabel, ++index);
        }

        if (additional != 0.0D) {
            String prefix = String.valueOf((new StringBuffer("Дополнительная коммисия")));
            // Three option ids get their own name before the colon; any other id gets just the
            // colon.
            switch (fee.getId()) {
                case 1801:
                    text = String.valueOf((new StringBuffer(String.valueOf(prefix))).append("МегаФон:"));
                    break;
                case 1800:
                    text = String.valueOf((new StringBuffer(String.valueOf(prefix))).append("МТС:"));
                    break;
                case 1004:
                    text = String.valueOf((new StringBuffer(String.valueOf(prefix))).append("Билайн:"));
                    break;
                default:
                    text = String.valueOf((new StringBuffer(String.valueOf(prefix))).append(":"));
            }

            // An extra percent of 1.5 appends " 1.5%" after the colon.
            text = String.valueOf((new StringBuffer()).append(text).append(" ").append(additional).append("%"));
            this.additionalLabel.setText(text);
            this.form.insertAt(this.additionalLabel, ++index);
        }

        this.amountField.addListener(this);
    }

    /**
     * The comment is prefilled from extraData; validateInput writes it back.
     */
    protected void addCommentField() {
        this.form.add(this.commentLabel = new FormItem(AppUtils.caption("Комментарий:")));
        this.form.add(this.commentField = new TextInputScreen(this.payment.extraData));
        this.commentField.hint = "Комментарий к платежу";
    }

    protected void addFavoriteAndButtons() {
        // The favorite checkbox exists only for type 0. Toggling it (event 1) shows or hides the
        // name field.
        if (this.payment.type == 0) {
            this.favoriteItem = FormItem.createUncheckedBox("Добавить в избранные");
            this.favoriteItem.addListener(this);
            this.form.add(this.favoriteItem);
        }

        // A type 1 item with no title gets a Save button; every other item gets Pay.
        if (this.payment.type == 1 && (this.payment.title == null || this.payment.title.length() == 0)) {
            this.form.add(FormItem.createFromCommand(AuthScreens.saveCommand));
        } else {
            this.form.add(FormItem.createFromCommand(AuthScreens.payCommand));
        }

    }

    /**
     * A name is required when the favorite box is checked or the item is type 1. Blank means empty
     * after trim, but the untrimmed text is stored as the title.
     */
    private boolean validateInput() {
        if (this.favoriteItem != null && this.favoriteItem.isChecked() && this.nameField != null || this.payment.type == 1) {
            if (this.nameField.getText().trim().length() == 0) {
                this.form.focus(this.nameField);
                ChoiceList.showAlert("Ошибка", AlertType.ERROR, "Укажите название избранного платежа");
                return false;
            }

            this.payment.title = this.nameField.getText();
        }

        // An empty comment is stored as null, not as an empty string.
        this.payment.extraData = this.commentField.getText().length() == 0 ? null : this.commentField.getText();
        return true;
    }

    /**
     * Stops at the first invalid requisite, so the user sees one alert focused on that field.
     */
    protected final boolean validateRequisites() {
        Vector requisites;
        int count = (requisites = this.payment.getAccountInfo()).size();

        for (int index = 0; index < count; ++index) {
            AccountItem account = (AccountItem) requisites.elementAt(index);
            if (!this.validateRequisite(account)) {
                return false;
            }
        }

        return true;
    }

    protected boolean validateRequisite(AccountItem account) {
        DatePicker picker;
        // Accounts with fields were given pickers, so data is cast to a picker here. A null data
        // means addRequisites gave the account no widget, and it passes unchecked.
        if (account.fields != null && account.fields.size() > 0) {
            if ((picker = (DatePicker) account.data) == null) {
                return true;
            }

            if (picker.getSelectedTag() == null) {
                this.form.focus(picker);
                ChoiceList.showAlert("Ошибка", AlertType.ERROR, String.valueOf((new StringBuffer("Неверно указан реквизит: \"")).append(account.label).append("\"")));
                return false;
            }

            // The chosen item's tag, the fields element, becomes the account's value.
            account.displayText = (String) picker.getSelectedTag();
        } else {
            PaymentInputForm input;
            if ((input = (PaymentInputForm) account.data) == null) {
                return true;
            }

            if (!input.isFilled()) {
                this.form.focus(input);
                ChoiceList.showAlert("Ошибка", AlertType.ERROR, String.valueOf((new StringBuffer("Неверно указан реквизит: \"")).append(account.label).append("\"")));
                return false;
            }

            this.payment.getWallet();
            account.isAccount();
            // For text requisites, the field's current value is stored only after isFilled passes.
            account.displayText = input.currentValue();
        }

        return true;
    }

    /**
     * allowEmpty is true when saving a favorite or switching method, and false when paying. On
     * success, the amount and the fee field's total are both copied into payment.
     */
    protected final boolean validateAmount(boolean allowEmpty) {
        if (!allowEmpty && this.amountField.buildAmount().isEmpty()) {
            this.form.focus(this.amountField);
            ChoiceList.showAlert("Ошибка", AlertType.ERROR, "Укажите сумму");
            return false;
        } else {
            this.payment.amount = this.amountField.buildAmount();
            this.payment.total = this.feeField.buildAmount();
            return true;
        }
    }

    /**
     * Sends this payment as a one-element request, with this form receiving the reply.
     */
    public void pay() {
        CardTransferRequest list;
        (list = new CardTransferRequest((byte) 0)).addElement(this.payment);
        list.sendAuthPay(this);
    }

    private void addFavorite(ResponseHandler handler) {
        CardTransferRequest.getInstance().addFavorite(this.payment, handler);
    }

    /**
     * Event 3 carries a command, event 1 a checkbox toggle, event 0 an amount edit. Pay checks the
     * amount before the requisites, while save checks requisites first and allows an empty amount.
     * Pay and confirm open a details screen whose payConfirm command comes back here, either
     * saving the favorite first or paying at once.
     */
    public void onComponentEvent(Component component, short event) {
        Command command = component.getBackCommand();
        if (event == 3) {
            if (command == AuthScreens.cancelCommand) {
                // Cancel clears the wallet's selected option before releasing the form.
                this.payment.getWallet().setSelectedOption((AbstractFee) null);
                this.release();
            } else if (command == AuthScreens.saveCommand) {
                if (!this.validateInput() || !this.validateRequisites() || !this.validateAmount(true)) {
                    return;
                }

                this.addFavorite(this);
            } else if (command == AuthScreens.payCommand || command == AuthScreens.confirmCommand) {
                if (!this.validateInput() || !this.validateAmount(false) || !this.validateRequisites()) {
                    return;
                }

                PaymentDetails details;
                (details = PaymentDetails.create(this.payment)).setFavorite(this.hasFavorite());
                details.getScreen().commandBar.addCommand(AuthScreens.payConfirmCommand);
                details.getScreen().commandBar.addListener(this);
                details.show();
            } else if (command == AuthScreens.payConfirmCommand) {
                if (this.hasFavorite()) {
                    // With a favorite to save, the adapter handles the reply and calls pay only
                    // after the user confirms its alert.
                    this.addFavorite(new ScreenHandlerAdapter(this, (byte) 0));
                } else {
                    this.pay();
                }
            }

            // Checked after the command chain because methodCommand matches none of those
            // commands.
            if (command == methodCommand && this.methodChoice != null) {
                this.methodChoice.openPicker();
                return;
            }
        } else if (event == 1) {
            if (component == this.favoriteItem) {
                if (this.favoriteItem.isChecked()) {
                    int index = this.form.items.indexOf(this.favoriteItem);
                    // The name field goes directly under the checkbox.
                    this.form.insertAt(this.nameField, ++index);
                } else {
                    this.form.remove(this.nameField);
                }
            }
        } else if (event == 0 && component == this.amountField) {
            // The fee is computed before the rate row is redrawn, then written to the fee field.
            Money fee = this.payment.getWallet().getSelectedOption().apply(this.amountField.buildAmount());
            this.updateRateInfo();
            this.feeField.setAmount(fee);
        }

    }

    private boolean hasFavorite() {
        return this.favoriteItem == null ? false : this.favoriteItem.isChecked();
    }

    /**
     * Clears account.data for each requisite, walking from last to first. It then drops the form's
     * references, leaves the screen if this form is showing, and requests garbage collection.
     * payment must still be non-null on entry, since the loop reads it before it is set to null.
     */
    public void release() {
        int index = this.payment.getAccountInfo().size();

        while (true) {
            --index;
            if (index < 0) {
                this.favoriteItem = null;
                this.nameField = null;
                this.commentField = null;
                this.payment = null;
                if (ChoiceList.getCurrent() == this.form) {
                    ChoiceList.goBack();
                }

                Runtime.getRuntime().gc();
                return;
            }

            ((AccountItem) this.payment.getAccountInfo().elementAt(index)).data = null;
        }
    }

    public final boolean handleRejection(XmlCommand command, String message, ApiRequest request) {
        if (command != null && command.getCommandName().equals("get-cross-rates")) {
            // The title is read before release, because release sets payment to null.
            String title = this.payment.getAccountNumber();
            this.release();
            ChoiceList.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            return true;
        } else {
            return AuthScreens.instance.handleRejection(command, message, request);
        }
    }

    /**
     * Same cross-rate handling as handleRejection; any other command goes to AuthScreens.
     */
    public final boolean handleFault(XmlCommand command, String message, ApiRequest request) {
        if (command != null && command.getCommandName().equals("get-cross-rates")) {
            String title = this.payment.getAccountNumber();
            this.release();
            ChoiceList.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            return true;
        } else {
            return AuthScreens.instance.handleFault(command, message, request);
        }
    }

    /**
     * Error codes follow the same split: cross-rate errors release the form, and the rest are
     * forwarded.
     */
    public boolean handleErrorCode(XmlCommand command, String message, int code) {
        if (command != null && command.getCommandName().equals("get-cross-rates")) {
            String title = this.payment.getAccountNumber();
            this.release();
            ChoiceList.showAlert(title, AlertType.INFO, "Не удалось получить обменный курс для данного провайдера.");
            return true;
        } else {
            return AuthScreens.instance.handleErrorCode(command, message, code);
        }
    }

    public boolean handleResponse(XmlCommand command, String message, ApiRequest request, int code) {
        // A saved favorite returns the user to the main menu and shows the server message, with
        // this form as the alert's listener.
        if (command != null && command.getCommandName().equals("add-ab-item")) {
            ChoiceList.show(AuthScreens.instance.menu);
            ChoiceList.showAlert("Example Pay", AlertType.INFO, message, this);
            return true;
        } else if (command != null && command.getCommandName().equals("get-cross-rates")) {
            // Redraws the rate row once the requested cross rates have been answered.
            this.updateRateInfo();
            return true;
        } else {
            return AuthScreens.instance.handleResponse(command, message, request, code);
        }
    }
}
