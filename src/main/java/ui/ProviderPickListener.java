/*
 * Sets the form icon to a country flag when the joined digits match exactly one country, and
 * clears it for zero or several matches. It repaints only on event 0 but marks the form dirty on
 * every event.
 */
package ui;

import app.payment.Country;
import app.payment.Account;

import java.util.Vector;

final class ProviderPickListener implements ComponentListener {
   private final PaymentInputForm form;

   ProviderPickListener(PaymentInputForm form) {
      this.form = form;
   }

   public final void onComponentEvent(Component source, short event) {
      if (event == 0) {
         String text = this.form.joinFieldText();
         Vector found = Account.getInstance().matchCountries(text);
         if (found.size() == 1) {
            this.form.icon = ((Country)found.elementAt(0)).getFlag();
         } else {
            this.form.icon = null;
         }

         this.form.repaint();
      }

      this.form.dirty = true;
   }
}
