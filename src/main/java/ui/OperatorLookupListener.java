/*
 * Drives operator lookup for the phone-number form. On event 0 it restarts the PhoneLookup with
 * the joined digits once every part is filled, or stops it and clears the icon. Either way it
 * marks the form dirty. OperatorLookupTask, given to the lookup at construction, sets the icon
 * later.
 */
package ui;

import app.payment.PhoneLookup;

final class OperatorLookupListener implements ComponentListener {
    PhoneLookup worker;
    final PaymentInputForm form;

    OperatorLookupListener(PaymentInputForm form) {
        this.form = form;
        this.worker = new PhoneLookup(new OperatorLookupTask(this));
    }

    public final void onComponentEvent(Component component, short event) {
        if (event == 0) {
            if (this.form.isFilled()) {
                this.worker.stop();
                this.worker.setPhoneNumber(this.form.joinFieldText());
                this.worker.start();
            } else {
                this.worker.stop();
                this.form.icon = null;
            }

            this.form.dirty = true;
        }

    }
}
