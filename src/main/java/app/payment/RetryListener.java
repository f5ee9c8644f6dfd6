/*
 * When the request succeeds, asks the owning screen to repeat the stored payment item and returns
 * false. An error code, fault or rejection instead removes the dialog given at construction and
 * returns true.
 */
package app.payment;

import ui.ChoiceList;

final class RetryListener implements ResponseHandler {
	
    private final PaymentItem item;
    private final ChoiceList dialog;
    private final AuthScreens owner;
    
    RetryListener(final AuthScreens owner, final PaymentItem item, final ChoiceList dialog) {
        this.owner = owner;
        this.item = item;
        this.dialog = dialog;
    }
	
	public boolean handleResponse(XmlCommand command, String error, ApiRequest request, int status) {
		owner.repeatPayment(null, item, null);
		return false;
	}
	
	public boolean handleErrorCode(XmlCommand command, String error, int errCode) {
		ChoiceList.removeScreen(dialog);
		return true;
	}
	
	public boolean handleFault(XmlCommand command, String error, ApiRequest request) {
		ChoiceList.removeScreen(dialog);
		return true;
	}
	
	public boolean handleRejection(XmlCommand command, String error, ApiRequest request) {
		ChoiceList.removeScreen(dialog);
		return true;
	}
	
}
