package app.pfp;

import app.payment.AccountItem;
import app.payment.Dispatcher;
import app.payment.RequestTask;

public final class PfpRequest extends Dispatcher {
   protected final void setup(RequestTask task) {
      super.setup(task);
      task.getAccountInfo().addElement(AccountItem.createFlagged("account_type", "1"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("pay_type", "3005"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("oper_type", "1"));
      task.getAccountInfo().addElement(AccountItem.createFlagged("pfp", RequestTask.generateId()));
   }
}
