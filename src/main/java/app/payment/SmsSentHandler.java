/*
 * On success, sets the account mode to 7, refreshes its store, opens the SMS code entry on the
 * screen and shows an alert naming the account phone number. It then returns false. Each failure
 * callback shows an error alert with the message and returns true.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;

import ui.ChoiceList;

final class SmsSentHandler implements ResponseHandler {
	
	private final AuthScreens screen;
	
	SmsSentHandler(final AuthScreens screen) {
		this.screen = screen;
	}
	
	
	public boolean handleResponse(XmlCommand command, String info, ApiRequest request, int status) {
		Account.getInstance().mode = 7;
		Account.getInstance().getStore().refresh();
		
		this.screen.recoverySmsCode(null);
		ChoiceList.showAlert("Acme Purse", AlertType.INFO, "На номер +" + Account.getInstance().getPhone() + " было выслано смс с кодом подтверждения");
		return false;
	}
	

	public boolean handleErrorCode(final XmlCommand xmlCommand, final String s, final int n) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, s);
		return true;
	}
	
	public boolean handleFault(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, s);
		return true;
	}
	
	public boolean handleRejection(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		ChoiceList.showAlert("Ошибка", AlertType.ERROR, s);
		return true;
	}
}
