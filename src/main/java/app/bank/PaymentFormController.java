/*
 * Walks the user through a bank payment's fields, one page per field. start loads the wallet data
 * and field tree from the payment, then builds the first page. buildScreen turns one field into a
 * page of radio buttons and text inputs, while top-level fields that are not yet valid wait on
 * pageStack. onComponentEvent handles Next by checking the inputs and saving their values, then
 * opens the chosen radio's sub page, the next queued field, or PaymentForm; Back puts the current
 * top-level field back on the queue. start must run before any event arrives, because the handlers
 * use the fields it sets.
 */
package app.bank;

import app.payment.AuthScreens;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.tariff.Fee;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;
import util.AppUtils;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

// Walks the user through the bank payment fields one screen at a time.
// Top-level fields that still have to be shown wait on a stack.
public final class PaymentFormController implements ComponentListener {
    /**
     * The payment passed to start; its type, wallet and account info are read again by the event
     * handlers.
     */
    private PaymentItem    context;
    private BankFieldList fields;
    private BankEntry paymentData;
    /**
     * Starts at -1 so the first buildScreen raises it to 0, the only depth that adds the fee and
     * limit headers; Back lowers it again.
     */
    private int            depth = -1;
    /**
     * Top-level fields still waiting for their own page; every push is guarded by contains, so a
     * field is queued at most once.
     */
    private final Stack     pageStack    = new Stack();

    /**
     * The payment's wallet must be a BankEntry and its account info a BankFieldList, or the casts
     * throw. loadData runs before buildScreen asks isFieldValid.
     */
    public final void start(PaymentItem payment) {
        this.context      = payment;
        this.paymentData = (BankEntry) payment.getWallet();
        paymentData.loadData();
        this.fields = (BankFieldList) payment.getAccountInfo();
        buildScreen(null);
    }

    /**
     * A null field means: queue the pending top-level fields, then show the one popped from the
     * queue. If nothing is queued, the pop throws EmptyStackException.
     */
    private void buildScreen(BankField field) {
        depth++;
        Component c;
        Vector v = field == null ? fields : field.getChildren();
        // Example: fields A (valid), B and C (not valid, no parent) push B and then C, so C is
        // popped first; queued pages come out in reverse list order.
        if (v != null && field == null) {
            // Queue the top-level fields that still have to be shown.
            for (int i = 0; i < v.size(); i++) {
                BankField pa = (BankField) v
                        .elementAt(i);
                if (!paymentData.isFieldValid(pa)
                        && (pa.getParent() == null) && !pageStack
                                .contains(pa)) {
                    pageStack.push(pa);
                }
            }
        }

        if (field == null) {
            field = (BankField) pageStack.pop();
        }
        ChoiceList l = new ChoiceList(310,
                paymentData.name);
        FormItem activeRadio = null;
        Vector components = field.getChildren();
        int radioGroupSize = 0;
        // Only a field with children and a nonzero kind is laid out as a group. A kind 0 field
        // falls to the else branch and gets one input even if it has children; any other field
        // gets no inputs.
        boolean isList  = components != null && field.kind != 0;
        if (isList) {
            // Only kind 2 groups get their own label as a caption above the children.
            if (field.kind == 2 && field.label != null && field.label.length() > 0) {
                l.add(new FormItem(AppUtils.caption(field.label)));

            }
            // Kind 1 children are shown as radio buttons, kind 0 children as input fields.
            FormItem firstRadio = null;
            for (int i = 0; i < components.size(); i++) {
                BankField itemField = (BankField) components
                        .elementAt(i);

                if (itemField.kind == 1) {
                    // When several children match, the last one checked becomes activeRadio.
                    boolean checked = itemField.isMatched();
                    FormItem item = FormItem.createRadioButton(
                            itemField.label, checked, 0);
                    item.tag = itemField;
                    item.setListener(this);
                    l.add(item);
                    radioGroupSize++;
                    if (checked) {
                        activeRadio = item;
                    }
                    if (firstRadio == null) {
                        firstRadio = item;
                    }
                } else if (itemField.kind == 0) {
                    addField(l, itemField);
                }
            }
            // If no child matched, the first radio is checked, so a page with radios never stores
            // a null chosen field.
            if (activeRadio == null && firstRadio != null) {
                activeRadio = firstRadio;
                activeRadio.setChecked(true);
            }
        } else if (field.kind == 0) {
            addField(l, field);
        }
        BankField activeRadioField = activeRadio == null ? null
                : (BankField) activeRadio.tag;
        // The page keeps the shown field and the chosen radio field for the command handlers.
        l.data = new BankField[] { field, activeRadioField };
        c = FormItem.createFromCommand(AuthScreens.nextCommand);
        l.add(c);
        boolean commandProcessed = false;
        // For payment type 1, focus goes to Next. With exactly one radio, focus is moved there
        // again unless that first call already returned true.
        if (context.type == 1) {
            commandProcessed = l.focus(c);
        }

        if (commandProcessed == false && radioGroupSize == 1) {
            l.focus(c);
        }
        // The minimum and maximum fee lines are left out when those values are null; the percent
        // is appended as is.
        if (depth == 0) {
            String surcharge ="% от суммы платежа";
            Fee fee = paymentData.getCurrency();
            if (fee.getMinimum() != null)
                surcharge += ", но не менее " + paymentData.getCurrency().getMinimum().toString();
            l.add(FormItem.createHeader("Комиссия Пример-Финанс (ЗАО): " + paymentData.getCurrency().getPercent() + surcharge));

            if (paymentData.getCurrency().getMaximum() != null)
                l.add(FormItem.createHeader("Максимальная сумма одного платежа с учетом комиссии: " + paymentData.getCurrency().getMaximum().toString()));
            l.add(FormItem.createHeader("Суточный лимит на номер карты, счета или договора: " + paymentData.dailyLimit + " руб."));
            l.add(FormItem.createHeader("Срок зачисления платежа: " + ((paymentData.creditDays == 0) ? "моментально" : paymentData.creditDays + " дн.")));
            l.add(FormItem.createHeader("Возможно погашать кредиты только в рублях и пополнять только рублевые кошельки"));
        }
        l.commandBar.addListener(this);
        l.commandBar.addCommand(AuthScreens.nextCommand);
        l.commandBar.addCommand(MenuScreen.goBackCommand);
        ChoiceList.show(l);
    }

    /**
     * The caption goes first and then the input. The input is tagged with its field so the Next
     * handler can write the typed text back to that field.
     */
    private void addField(ChoiceList l,
            BankField field) {
        l.add(new FormItem(AppUtils.caption(field.label)));
        PaymentInputForm qi;
        // Date fields get the dedicated date input.
        if (field.pattern
                .equals("\\d{2}.\\d{2}.\\d{4}")) {
            qi = PaymentInputForm.createToday();
        } else
            qi = new PaymentInputForm(field.pattern,
                    field.maxLength);
        // Prefilling with displayText makes a page reopened after Back show the values already
        // saved.
        qi.applyInput(field.displayText);
        qi.tag = field;
        l.add(qi);
    }

    /**
     * Event type 3 is a command and type 1 is a radio selection; all other types are ignored.
     */
    public final void onComponentEvent(Component source, short eventType) {
        // 3: a command was issued
        if (eventType == 3) {
            Command command = source.getBackCommand();
            // Back saves no typed text. A top-level page goes back on the queue, so a later Next
            // that drains the queue shows it again rather than skipping it.
            if (command == MenuScreen.goBackCommand) {
                depth--;
                ChoiceList currentPage = ChoiceList.getCurrent();
                if (currentPage.state == 310) {
                    BankField currentTopLevelField = ((BankField[]) currentPage.data)[0];
                    if (currentTopLevelField.getParent() == null
                            && !pageStack.contains(currentTopLevelField)) {
                        pageStack.push(currentTopLevelField);
                    }
                }
                ChoiceList.goBack();
                return;
            }
            // Next is handled only on pages built by buildScreen (state 310) and only when the
            // source is a MenuScreen.
            ChoiceList currentPage = source.getOwner();
            switch (currentPage.state) {
            case 310:
                if (source instanceof MenuScreen
                        && command == AuthScreens.nextCommand) {
                    Vector formFields = currentPage.items;
                    boolean allReady = true;
                    // The loop stops at the first bad input, alerts and focuses it. Inputs after
                    // it keep their old displayText.
                    for (int i = 0, size = formFields.size(); i < size; i++) {
                        Object o = formFields.elementAt(i);
                        if (!(o instanceof PaymentInputForm)) {
                            continue;
                        }
                        PaymentInputForm qi = (PaymentInputForm) o;
                        BankField leafField = (BankField) qi.tag;
                        String value = qi.getText();
                        // Optional fields are saved without any check, even when empty.
                        if (!leafField.optional) {
                            // For provider 1828, an "account" field whose trimmed value has 10
                            // characters is checked by prefix instead of by isFilled and validate.
                            // The prefix test itself runs on the untrimmed value.
                            if ((context.getWallet().providerId == 1828) && ("account".equals(leafField.type))
                                    && (value.trim().length() == 10)) {
                                // The account number prefix has to match the operation type.
                                boolean validPrefix = false;
                                String operType = context
                                        .getAccountInfo()
                                        .findByType("oper_type").displayText;
                                // Example: with oper_type "2", the value 1041234567 passes; with
                                // "3" it fails. Any other oper_type leaves validPrefix false, so
                                // the value is rejected.
                                if ("2".equals(operType)) {
                                    validPrefix =  value.startsWith("103")
                                            || value.startsWith("104")
                                            || value.startsWith("105");
                                } else if ("3".equals(operType)) {
                                    validPrefix =  value.startsWith("101") ||
                                                value.startsWith("102") ||
                                                value.startsWith("110") ||
                                                value.startsWith("111") ||
                                                value.startsWith("112") ||
                                                value.startsWith("113") ||
                                                value.startsWith("114");
                                }
                                if (!validPrefix) {
                                allReady = false;
                                ChoiceList.showAlert("Demo Purse", AlertType.ERROR, "Неверно введено поле: " + leafField.label);
                                currentPage.focus(qi);
                                break;
                                }
                                leafField.displayText = value;
                            } else if (!qi.isFilled()) {
                                allReady = false;
                                ChoiceList.showAlert("Demo Purse", AlertType.ERROR, "Неверно введено поле: " + leafField.label);
                                currentPage.focus(qi);
                                break;
                            } else {
                                // The message already names the field, and validate may append
                                // details to it before it is shown.
                                StringBuffer alertMessage = new StringBuffer();
                                alertMessage.append("Неверно введено поле: ")
                                        .append(leafField.label).append(".\n");
                                boolean valid = paymentData.validate(context, leafField, value,
                                        alertMessage);
                                if (!valid) {
                                    allReady = false;
                                    ChoiceList.showAlert("Demo Purse", AlertType.ERROR,
                                            alertMessage.toString());
                                    currentPage.focus(qi);
                                    break;
                                }
                                leafField.displayText = value;
                            }
                        } else {
                            leafField.displayText = value;
                        }
                    }
                    if (allReady) {
                        BankField activeRadioField = ((BankField[]) currentPage.data)[1];
                        // A chosen radio with children opens its own page and raises depth.
                        // Otherwise the next queued field is shown, or PaymentForm once the queue
                        // is empty.
                        if (activeRadioField == null || !activeRadioField.hasChildren()) {
                            // No sub screen: continue with the queued fields or submit the payment.
                            if (pageStack.isEmpty()) {
                                PaymentForm.show(context);
                            } else {
                                buildScreen((BankField) pageStack.pop());
                            }
                            return;
                        }
                        buildScreen(activeRadioField);
                    }
                }
                break;
            }
            return;
        }
        // 1: a radio button was selected
        if (eventType == 1) {
            FormItem input = (FormItem) source;
            try {
                ((BankField) input.tag).fillValue();
                ChoiceList owner = input.getOwner();
                ((BankField[]) owner.data)[1] = (BankField) input.tag;
            } catch (Exception error) {
                return;
            }
        }
    }
}
