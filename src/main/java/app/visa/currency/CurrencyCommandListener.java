package app.visa.currency;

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
			CurrencyForm.amountFieldOf(this.owner).digitKeyIndex(currency);
			switch(currency) {
				case 643:
					CurrencyForm.paymentOf(this.owner).getWallet().setCurrencyValues(currency, 2.5D, 2500L, 1500000L);
					CurrencyForm.refreshCommission(this.owner);
					break;
				case 840:
					CurrencyForm.paymentOf(this.owner).getWallet().setCurrencyValues(currency, 2.5D, 100L, 50000L);
					CurrencyForm.refreshCommission(this.owner);
			}

			CurrencyForm.amountFieldOf(this.owner).digitKeyIndex(currency);
		}

	}
}
