/*
 * Adapts the generic payment form to this provider. It adds a hint header before the name field,
 * skips requisites, lays out the amount rows without the debit row, and replaces the empty-typed
 * account parameter with a country picker. The picker writes the chosen country's code back into
 * that parameter as decimal text whenever it fires its selection event. release only returns to
 * the previous ChoiceList screen.
 */
package app.rennora;

import app.payment.AccountItem;
import app.payment.PaymentForm;
import app.payment.Provider;

import util.AppUtils;

import ui.ChoiceList;
import ui.Component;
import ui.DatePicker;
import ui.FormItem;
import ui.PaymentInputForm;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AmountScreen extends PaymentForm {
    private DatePicker countryChoice;
    /**
     * Empty header added right after the country picker. This class never sets its text.
     */
    private final FormItem countryNote = FormItem.createHeader("");

    public AmountScreen() {
        PaymentInputForm.createAmountForm(840);
    }

    //adds a hint on where to collect the transfer before the base name field
    protected final void addNameField() {
        this.form.add(FormItem.createHeader("Адрес получения перевода можно узнать в справочной службе Юнистрим. Тел.: (495) 744-55-55 или 8 (800) 333-22-44"));
        super.addNameField();
    }

    //do not add requisites
    protected final void addRequisites() {
    }

    /**
     * Inserts the amount label and amount field at most once each and reuses their current
     * positions on later calls. It then removes the debit label and fee field, and hands the
     * amount field's index to addFeeRow.
     */
    protected final void addAmounts() {
        Provider provider = this.payment.getWallet();
        this.amountLabel.setText("Сумма к зачислению:");
        // position starts at the item count and is pre-incremented before each insert. When the
        // label is already present, the slot after it is used instead.
        int position = this.form.items.size();
        if (!this.form.items.contains(this.amountLabel)) {
            this.form.insertAt(this.amountLabel, ++position);
        } else {
            position = this.form.items.indexOf(this.amountLabel) + 1;
        }

        // A provider preset amount takes priority over the payment's own amount. It also makes the
        // field unselectable, so only the preset value is shown.
        this.amountField.setAmount(provider.hasPresetAmount() ? provider.presetAmount : this.payment.amount);
        this.amountField.selectable = !provider.hasPresetAmount();
        if (!this.form.items.contains(this.amountField)) {
            this.form.insertAt(this.amountField, ++position);
        }

        // The index is read again because the inserts above may have moved the field, and the fee
        // row is placed relative to it.
        position = this.form.items.indexOf(this.amountField);
        this.form.remove(this.debitLabel);
        this.form.remove(this.feeField);
        this.addFeeRow(provider, position);
    }

    /**
     * The empty-typed parameter carries the country, with its displayText holding a code as
     * decimal text. For example, "481" preselects the entry whose getCode() is 481. Every country
     * is listed here, enabled or not. Every other parameter goes to the base form.
     */
    public final void addRequisiteField(AccountItem param) {
        if ("".equals(param.type)) {
            RennoraProvider provider = (RennoraProvider)this.payment.getWallet();
            Vector items = new Vector(provider.getCountries().size());
            Component selected = null;

            FormItem countryItem;
            for(int index = 0; index < provider.getCountries().size(); ++index) {
                countryItem = FormItem.createWithIcon(((AppInfo)provider.getCountries().elementAt(index)).getName(), (Image)null);
                countryItem.tag = provider.getCountries().elementAt(index);
                items.addElement(countryItem);
                if (param.displayText != null && Integer.parseInt(param.displayText) == ((AppInfo)provider.getCountries().elementAt(index)).getCode()) {
                    selected = countryItem;
                }
            }

            this.form.addText(AppUtils.caption(""));
            this.countryChoice = new DatePicker("", items);
            this.countryChoice.setListener(this);
            this.form.add(this.countryChoice);
            this.form.add(this.countryNote);
            // With no stored code, or no match, the first country is chosen. The country vector
            // therefore needs at least one entry.
            if (selected == null) {
                selected = (Component)items.elementAt(0);
            }

            this.countryChoice.setSelected(selected);
        } else {
            super.addRequisiteField(param);
        }

    }

    /**
     * Event 1 from the picker stores the newly selected code. Every event, including that one, is
     * still passed to the base form.
     */
    public final void onComponentEvent(Component source, short event) {
        if (event == 1 && source == this.countryChoice) {
            this.payment.getAccountInfo().findByType("").displayText = String.valueOf(((AppInfo)this.countryChoice.getSelected().tag).getCode());
        }

        super.onComponentEvent(source, event);
    }

    public final void release() {
        ChoiceList.goBack();
    }
}
