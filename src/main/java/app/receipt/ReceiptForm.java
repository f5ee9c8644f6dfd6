/*
 * Builds a receipt form whose first item is the recipient block: first name and name, then
 * address, city, country and payment reference, each on its own line. The fields come from the
 * payment's account info or its wallet, depending on payment type, and the requisites step adds
 * nothing.
 */
package app.receipt;

import app.payment.AccountList;
import app.payment.PaymentForm;
import app.payment.Provider;
import ui.FormItem;

public final class ReceiptForm extends PaymentForm {

    public ReceiptForm() { }

    protected final void addAmounts() {
        FormItem formItem = null;

        // Type 1 reads fields from the account info, and every other type reads the wallet's
        // fields, so both give the same text layout.
        if (payment.type == 1) {
            AccountList accountInfo =  payment.getAccountInfo();
            formItem = new FormItem(accountInfo.findByType("to_name_f").displayText + " " +
                    accountInfo.findByType("to_name").displayText + "\n" +
                    accountInfo.findByType("to_addr").displayText + "\n" +
                    accountInfo.findByType("city").displayText + "\n" +
                    accountInfo.findByType("country").displayText + "\n" +
                    payment.reference, 0);

            form.add(formItem);

            // Runs after the recipient item is added, so that item comes before any amount items.
            super.addAmounts();
        } else {
            Provider wallet =  payment.getWallet();
            formItem = new FormItem(wallet.getFields().findByType("to_name_f").displayText + " " +
                    wallet.getFields().findByType("to_name").displayText + "\n" +
                    wallet.getFields().findByType("to_addr").displayText + "\n" +
                    wallet.getFields().findByType("city").displayText + "\n" +
                    wallet.getFields().findByType("country").displayText + "\n" +
                    payment.reference, 0);

            form.add(formItem);

            super.addAmounts();
        }
    }

    protected final void addRequisites() {
        /* No requisites are shown on this form. */
    }
}
