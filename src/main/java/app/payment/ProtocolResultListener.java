/*
 * Once the protocol fields for a provider have loaded, opens the payment screen for that provider
 * through AuthScreens and returns false. Error codes, faults and rejections each show an error
 * alert with the given message and return true.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;

import ui.ChoiceList;

final class ProtocolResultListener implements app.payment.ResponseHandler {

	private final AuthScreens forward;
	
	private final Provider operation;

	
	ProtocolResultListener(final AuthScreens tscreen, final Provider operation) {
		this.forward = tscreen;
		this.operation = operation;
	}

	public boolean handleResponse(XmlCommand command, String error, ApiRequest request, int status) {
		System.out.println("Fields from protocol were loaded");
		
		AuthScreens.openPayment(this.forward, this.operation);
		return false;
	}

	public boolean handleErrorCode(XmlCommand command, String error, int errCode) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
		return true;
	}

	public boolean handleFault(XmlCommand command, String error, ApiRequest request) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
		return true;
	}

	public boolean handleRejection(XmlCommand command, String error, ApiRequest request) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
		return true;
	}

}
