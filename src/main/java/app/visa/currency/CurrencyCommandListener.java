/*
 * Reacts when the card-currency picker fires event 1. It takes the chosen item's Integer tag as
 * the currency and, for tags 643 and 840, applies that currency's fee and limit values to the
 * payment's wallet. It then reselects the fee option matching the previous one and has the form
 * refresh commission and rate through its static helpers.
 */
package app.visa.currency;

import app.payment.Provider;
import app.tariff.AbstractFee;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;

final class CurrencyCommandListener implements ComponentListener {
	private final CurrencyForm owner;

	CurrencyCommandListener(CurrencyForm owner) {
		this.owner = owner;
	}

	public final void onComponentEvent(Component component, short event) {
		if(event == 1) {
			int currency = ((Integer)((DatePicker)component).getSelected().tag).intValue();
			Provider wallet = CurrencyForm.paymentOf(this.owner).getWallet();
			// Captured before the currency values change, so the loop below can find the matching
			// option by id and currency.
			AbstractFee source = wallet.getSelectedOption();
			CurrencyForm.amountFieldOf(this.owner).setCurrency(currency);
			switch(currency) {
				case 643:
					CurrencyForm.paymentOf(this.owner).getWallet().setCurrencyValues(currency, 2.5D, 2500L, 1500000L);
					CurrencyForm.refreshCommission(this.owner);
					break;
				case 840:
					CurrencyForm.paymentOf(this.owner).getWallet().setCurrencyValues(currency, 2.5D, 100L, 50000L);
					CurrencyForm.refreshCommission(this.owner);
			}

			// the new tariff's options: the source chosen on the form stays, and the debit is counted again with it
			for(int i = 0; i < wallet.getOptions().size(); ++i) {
				AbstractFee option = (AbstractFee)wallet.getOptions().elementAt(i);
				if(option.getId() == source.getId() && option.getCurrency() == source.getCurrency()) wallet.setSelectedOption(option);
			}
			CurrencyForm.amountFieldOf(this.owner).setCurrency(currency);
			CurrencyForm.refreshRate(this.owner);
		}

	}
}
