/*
 * Follows the kind chosen in a DatePicker for a payment item. When the choice differs from the
 * item's kind, it stores the new kind and redisplays the transaction details.
 */
package app.payment;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;

final class SelectionChangeListener implements ComponentListener {
    
    private final PaymentItem item;
    private final ChoiceList dialog;
    private final AuthScreens owner;
    
    SelectionChangeListener(final AuthScreens owner, final PaymentItem item, final ChoiceList dialog) {
        this.owner = owner;
        this.item = item;
        this.dialog = dialog;
    }
    
    public final void onComponentEvent(final Component component, final short n) {
        if (n == 1) {
            final int tagIndex;
            if ((tagIndex = ((DatePicker)component).getSelected().tagIndex) == 1) {
                final String text = ((DatePicker)component).getSelected().getText();
                // For tag 1, the three characters just before the last one are compared with the
                // item's currency name. For example, "Card (USD)" yields "USD". A mismatch forces
                // a redisplay even when the kind is already 1. The entry text must be at least
                // four characters long.
                if (!text.substring(text.length() - 4, text.length() - 1).equals(Account.getInstance().getCurrencyName(this.item.total.currency))) {
                    this.item.kind = tagIndex;
                    this.owner.showTransactionDetails(this.dialog, this.item);
                    return;
                }
            }
            if (tagIndex != this.item.kind) {
                this.item.kind = tagIndex;
                this.owner.showTransactionDetails(this.dialog, this.item);
            }
        }
    }
}
