/*
 * Listens to the currency picker of the transfer screen. On event code 1 it reads the Integer
 * currency code that TransferScreen stored as the selected item's tag, applies it to the amount
 * field and redraws the screen.
 */
package app.transfer;

import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;

final class CurrencyListener implements ComponentListener {
   private final TransferScreen screen;

   CurrencyListener(TransferScreen screen) {
      this.screen = screen;
   }

   public final void onComponentEvent(Component component, short event) {
      if (event == 1) {
         DatePicker picker = (DatePicker)component;
         int currencyCode = ((Integer)picker.getSelected().tag).intValue();
         TransferScreen.getAmountItem(this.screen).setCurrency(currencyCode);
         TransferScreen.refresh(this.screen);
      }
   }
}
