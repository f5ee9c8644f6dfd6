/*
 * Relays method-picker selections to its PaymentForm: on event 1 it calls selectMethod only when
 * the tagged fee differs from the current option, then always calls refresh.
 */
package app.payment;

import app.tariff.AbstractFee;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;

final class ProviderCommandListener implements ComponentListener {
    private final PaymentForm paymentForm;

    ProviderCommandListener(PaymentForm paymentForm) {
        this.paymentForm = paymentForm;
    }

    public final void onComponentEvent(Component component, short event) {
        if (event == 1) {
            AbstractFee fee;
            if ((fee = (AbstractFee) ((DatePicker) component).getSelected().tag) != this.paymentForm.payment.getWallet().getSelectedOption()) {
                this.paymentForm.selectMethod(fee);
            }

            this.paymentForm.refresh();
        }

    }
}
