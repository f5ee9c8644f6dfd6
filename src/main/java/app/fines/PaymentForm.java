/*
 * Runs a four-step fine payment wizard and hands the result to the generic payment form. Step 1
 * takes the post number and post date and sends a PaymentInfo lookup. A found fine jumps to step
 * 3, where the recipient is chosen. Error 800 leads to step 2 instead, which asks for okato and
 * looks up again. Step 4 collects payer fields. Every screen is a ChoiceList whose commands come
 * back through onComponentEvent and handleCommand. Server replies resume the flow in
 * handleResponse or handleErrorCode, and advance picks the next screen from step and firstStep.
 */
package app.fines;

import app.bank.BankField;
import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.ApiRequest;
import app.payment.AuthScreens;
import app.payment.PaymentItem;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;
import app.tariff.Money;

import util.AppUtils;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class PaymentForm
implements ResponseHandler,
ComponentListener {
    /**
     * True until a step-1 lookup succeeds, and set back to true on error 800; advance(1) reads it
     * to show step 2 (okato entry) when true or step 3 (recipient choice) when false.
     */
    private boolean firstStep;
    private PaymentItem context;
    private AccountList data;
    /**
     * Current wizard step, 1 to 4. showStep sets it and the back command decrements it;
     * handleCommand, handleResponse and handleErrorCode use it to decide what a command or reply
     * means.
     */
    private int step;
    /**
     * Recipient map chosen at step 3, taken from the selected item's tag; advance(4) turns each of
     * its entries into a flagged AccountItem.
     */
    private Hashtable params;
    /**
     * Reply of the last lookup, a vector of hashtables; step 3 shows one selectable item per
     * hashtable, and a null vector gives an empty list.
     */
    private Vector results;

    public PaymentForm() {
        this.firstStep = true;
        new FormItem("");
        new FormItem("Сумма к списанию:");
        PaymentInputForm.createAmountForm(643);
        PaymentInputForm.createAmountForm(643);
        this.step = 1;
    }

    /**
     * Binds the payment and its account list, then shows the post-number screen; later steps read
     * this same AccountList, so values typed earlier stay in its items' displayText.
     */
    public final void start(final PaymentItem context) {
        this.context = context;
        this.data = this.context.getAccountInfo();
        this.showStep(1);
    }

    private void showStep(final int step) {
        this.step = step;
        // State 310 is what onComponentEvent switches on to route commands from this list back to
        // handleCommand.
        final ChoiceList list = new ChoiceList(310, this.context.getAccountNumber());
        switch (step) {
            case 1: {
                list.add(new FormItem("Введите номер постановления. Вы можете найти этот номер в заголовке вашего штрафа."));
                this.appendItems(list, this.data.findAccount());
                this.appendItems(list, this.data.findByType("post_date"));
                break;
            }
            case 2: {
                this.appendItems(list, this.data.findByType("okato"));
                break;
            }
            case 3: {
                // Each reply map becomes one item, and only keys present in the map add a line, so
                // a map with none of these keys yields an item with empty text.
                for (int n = 0; this.results != null && n < this.results.size(); ++n) {
                    final StringBuffer sb = new StringBuffer();
                    final Hashtable hashtable = (Hashtable)this.results.elementAt(n);
                    if (hashtable.containsKey("to_name_f")) {
                        sb.append(new StringBuffer("Получатель платежа: ").append(hashtable.get("to_name_f")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("subdivision")) {
                        sb.append(new StringBuffer("Подразделение: ").append(hashtable.get("subdivision")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("cre")) {
                        sb.append(new StringBuffer("Счет получателя: ").append(hashtable.get("cre")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("rec_bik")) {
                        sb.append(new StringBuffer("Бик банка получателя: ").append(hashtable.get("rec_bik")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("kbk")) {
                        sb.append(new StringBuffer("КБК: ").append(hashtable.get("kbk")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("inn")) {
                        sb.append(new StringBuffer("ИНН: ").append(hashtable.get("inn")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("kpp")) {
                        sb.append(new StringBuffer("КПП: ").append(hashtable.get("kpp")).toString()).append("\n");
                    }
                    if (hashtable.containsKey("okato")) {
                        sb.append(new StringBuffer("ОКАТО: ").append(hashtable.get("okato")).toString()).append("\n");
                    }
                    final Component item = FormItem.createWithIcon(sb.toString(), (Image)null);
                    // The map travels as the item's tag; selecting the item makes onComponentEvent
                    // copy it into params.
                    item.tag = hashtable;
                    item.setDefaultCommand(MenuScreen.selectCommand);
                    list.add(item);
                }
                break;
            }
            case 4: {
                this.appendItems(list, this.data.findByType("from_name_f"));
                this.appendItems(list, this.data.findByType("from_name"));
                this.appendItems(list, this.data.findByType("from_name_p"));
                this.appendItems(list, this.data.findByType("from_address_reg"));
                this.appendItems(list, this.data.findByType("from_address_city"));
                this.appendItems(list, this.data.findByType("from_address_street"));
                this.appendItems(list, this.data.findByType("from_address_house_1"));
                this.appendItems(list, this.data.findByType("from_address_house_3"));
                this.appendItems(list, this.data.findByType("from_address_flat"));
                break;
            }
        }
        // Input steps get a Next item and command, while step 3 advances by selecting a recipient
        // instead.
        if (this.step != 3) {
            final FormItem fromCommand = FormItem.createFromCommand(AuthScreens.nextItemCommand);
            list.add(fromCommand);
            boolean focused = false;
            if (this.context.type == 1) {
                focused = list.focus(fromCommand);
            }
            if (!focused) {
                list.focus(fromCommand);
            }
            list.commandBar.addCommand(AuthScreens.nextItemCommand);
        }
        else {
            list.commandBar.addCommand(MenuScreen.selectCommand);
        }
        list.commandBar.addListener(this);
        list.commandBar.addCommand(MenuScreen.goBackCommand);
        ChoiceList.show(list);
    }

    /**
     * Adds an editable control for one AccountItem, or nothing: items that are not selectable or
     * are flagged are skipped, which keeps the flagged entries added by advance(4) off these
     * screens. Items without fields get a text input; items with fields get a DatePicker pairing
     * options.elementAt(n) with fields.elementAt(n), so options must be at least as long as
     * fields.
     */
    private void appendItems(final ChoiceList list, final AccountItem accountItem) {
        final boolean hasFields = accountItem.fields != null && accountItem.fields.size() > 0;
        if (accountItem.isSelectable() && !accountItem.flagged && !hasFields) {
            list.addText(AppUtils.caption(accountItem.label));
            final String pattern = accountItem.pattern;
            final int maxLength = accountItem.maxLength;
            final String displayText = accountItem.displayText;
            accountItem.isAccount();
            this.context.getWallet();
            final Component form = PaymentInputForm.createForm(pattern, maxLength, displayText);
            list.add(form);
            // handleCommand reads this tag back to save the typed text into the item's
            // displayText.
            form.tag = accountItem;
        }
        else if (accountItem.isSelectable() && !accountItem.flagged && hasFields) {
            list.addText(AppUtils.caption(accountItem.label));
            final Vector vector = new Vector(accountItem.fields.size());
            for (int n = 0; n < accountItem.fields.size(); ++n) {
                vector.addElement(FormItem.createWithData((String)accountItem.options.elementAt(n), accountItem.fields.elementAt(n)));
            }
            final DatePicker datePicker = new DatePicker(accountItem.label, vector);
            // Reselects the previously chosen value by its tag; with no earlier value nothing is
            // preselected.
            if (accountItem.displayText != null && accountItem.displayText.length() > 0) {
                datePicker.selectByTag(accountItem.displayText);
            }
            else {
                datePicker.selectByTag((Object)null);
            }
            datePicker.setListener(this);
            list.add(datePicker);
            datePicker.tag = accountItem;
        }
    }

    @Override
    public final void onComponentEvent(final Component component, final short eventType) {
        // Event type 3 carries a command, and type 1 is a bank field item being chosen.
        if (eventType == 3) {
            final Command eventCommand = component.getBackCommand();
            if (eventCommand == MenuScreen.goBackCommand) {
                switch (this.step) {
                    case 1: {
                        ChoiceList.goBack();
                        break;
                    }
                }
                // step 2 is skipped when step 1 found the fine
                this.step -= this.step == 3 && !this.firstStep ? 2 : 1;
                // goBack restores the previous screen without calling showStep, so step is
                // adjusted first; e.g. from step 3 after a found fine, 3 - 2 = 1, while after
                // error 800 it is 3 - 1 = 2.
                ChoiceList.goBack();
                return;
            }
            if (eventCommand == MenuScreen.selectCommand) {
                final ChoiceList list = component.getOwner();
                // Step 3 selection: the chosen recipient map becomes params before the step
                // advances.
                this.params = (Hashtable)list.getSelectedItem().tag;
                this.handleCommand(list, eventCommand);
                return;
            }
            final ChoiceList list = component.getOwner();
            // Other commands, such as Next, are routed by the owning list's state.
            switch (list.state) {
                case 310: {
                    if (component instanceof MenuScreen) {
                        this.handleCommand(list, eventCommand);
                        break;
                    }
                    break;
                }
            }
        }
        else if (eventType == 1) {
            // The chosen item's tag is taken as a BankField, filled, and stored in slot 1 of its
            // owner's data array; any failure, including a wrong cast, is swallowed.
            final FormItem item = (FormItem)component;
            try {
                ((BankField)item.tag).fillValue();
                ((BankField[])item.getOwner().data)[1] = (BankField)item.tag;
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Moves on from step n: 1 goes to 2 or 3 depending on firstStep, 2 to 3, and 3 to 4. Step 4
     * hands over to the generic payment form after copying the chosen recipient's fields into the
     * account list.
     */
    private final void advance(int n) {
        switch (n) {
            case 1: {
                this.showStep(this.firstStep ? 2 : 3);
                break;
            }
            case 2: {
                this.showStep(3);
                break;
            }
            case 3: {
                this.showStep(4);
                break;
            }
            case 4: {
                // Each recipient key and value is added as a flagged item, which appendItems will
                // not show again as input.
                final Enumeration<String> keys = this.params.keys();
                while (keys.hasMoreElements()) {
                    final String s = keys.nextElement();
                    this.data.addElement(AccountItem.createFlagged(s, (String)this.params.get(s)));
                }
                app.payment.PaymentForm.show(this.context);
                break;
            }
        }
    }

    /**
     * Checks every text input on the screen in order. The first unfilled one raises an error alert
     * naming its label, takes focus and stops the step. Filled values are saved into their item's
     * displayText, which the lookups below read.
     */
    private final void handleCommand(final ChoiceList list, final Command command) {
        if (command == AuthScreens.nextItemCommand || command == MenuScreen.selectCommand) {
            final String message = "Неверно введено поле: ";
            final Vector items = list.items;
            boolean valid = true;
            for (int size = items.size(), n = 0; n < size; ++n) {
                final Object element = items.elementAt(n);
                if (element instanceof PaymentInputForm) {
                    final PaymentInputForm paymentInputForm = (PaymentInputForm)element;
                    final AccountItem accountItem = (AccountItem)paymentInputForm.tag;
                    final String value = paymentInputForm.getText();
                    if (!paymentInputForm.isFilled()) {
                        ChoiceList.showAlert("Pocketpay", AlertType.ERROR, new StringBuffer().append(message).append(accountItem.label).toString());
                        list.focus(paymentInputForm);
                        valid = false;
                        break;
                    }
                    accountItem.displayText = value;
                }
            }
            if (!valid) {
                return;
            }
            // Steps 1 and 2 wait for the server, whose reply continues the flow in handleResponse
            // or handleErrorCode; steps 3 and 4 advance at once.
            switch (this.step) {
                case 1: {
                    new PaymentInfo().load(this.data.findAccount().displayText, this.data.findByType("post_date").displayText, this);
                    break;
                }
                case 2: {
                    new PaymentInfo().load(this.data.findAccount().displayText, this.data.findByType("post_date").displayText, this.data.findByType("okato").displayText, this);
                    break;
                }
                default: {
                    this.advance(this.step);
                    break;
                }
            }
        }
    }

    @Override
    public final boolean handleResponse(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest, final int n) {
        if (this.step == 1) {
            System.out.print("STEP_INPUT_POST_NUMBER");
            this.firstStep = false;
            final Money amount = ((PaymentInfo)xmlCommand).getAmount();
            if (amount != null && !amount.isEmpty()) {
                this.context.amount = amount;
            }
        }
        this.results = (PaymentInfo)xmlCommand;
        this.advance(this.step);
        return true;
    }

    @Override
    public final boolean handleRejection(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
        return AuthScreens.instance.handleRejection(xmlCommand, s, apiRequest);
    }

    @Override
    public final boolean handleFault(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
        return AuthScreens.instance.handleFault(xmlCommand, s, apiRequest);
    }

    @Override
    public final boolean handleErrorCode(final XmlCommand xmlCommand, final String s, final int errorCode) {
        // Code 800 at step 1 is answered here by asking for okato: firstStep becomes true, so
        // advance(1) shows step 2. Any other code, or 800 at a later step, goes to the shared
        // handler.
        if (errorCode == 800 && this.step == 1) {
            if (!this.firstStep) {
                // the sum found for an earlier post number is not this one's
                this.context.amount = new Money(0L, 643);
            }
            this.firstStep = true;
            this.advance(this.step);
            return true;
        }
        return AuthScreens.instance.handleErrorCode(xmlCommand, s, errorCode);
    }
}
