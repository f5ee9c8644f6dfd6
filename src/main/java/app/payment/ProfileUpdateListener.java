/*
 * On event 1 from a DatePicker, looks up the currency number for the selected entry's text. It
 * sets that number on the PaymentInputForm at item index 3 of the same owner.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.PaymentInputForm;

final class ProfileUpdateListener implements ComponentListener {

	public void onComponentEvent(Component component, short event) {
		if (event == 1) {
	        PaymentInputForm filterForm = ((PaymentInputForm) (component.getOwner().getItem(3)));
	        filterForm.setCurrency(Account.getInstance().getCurrencyNumber(((DatePicker) component).getSelected().getText()));
		}
	}

}
