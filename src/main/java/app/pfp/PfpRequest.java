/*
 * Extends the base payment form setup by appending four flagged account entries, one carrying a
 * newly generated id.
 */
package app.pfp;

import app.payment.AccountItem;
import app.payment.PaymentForm;
import app.payment.PaymentItem;

public final class PfpRequest extends PaymentForm {
   protected final void setup(PaymentItem task) {
      // Base setup runs first, so these entries follow any it adds.
      super.setup(task);
      task.getAccountInfo().addElement(AccountItem.createFlagged("account_type", "1"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("pay_type", "3005"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("oper_type", "1"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("pfp", PaymentItem.generateId()));
   }
}
