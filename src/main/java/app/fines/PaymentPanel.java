/*
 * Specializes the generic payment form for fines: setup, pay and handleResponse only delegate to
 * the superclass, and addRequisites is overridden with an empty body, so this subclass adds no
 * requisite fields.
 */
package app.fines;

import app.payment.ApiRequest;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.ResponseHandler;
import app.payment.XmlCommand;

public final class PaymentPanel
extends PaymentForm
implements ResponseHandler {
    @Override
	protected final void setup(final PaymentItem paymentItem) {
        super.setup(paymentItem);
    }

    @Override
	protected final void addRequisites() {
    }

    @Override
	public final void pay() {
        super.pay();
    }

    @Override
	public final boolean handleResponse(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest, final int n) {
        return super.handleResponse(xmlCommand, s, apiRequest, n);
    }
}
