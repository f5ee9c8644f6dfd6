/*
 * Handles the result of a password change. On success it refreshes the account store, shows a
 * confirmation alert, removes the recovery and new-password screens if they are open, and returns
 * false. Each error path shows an error alert with the given message and returns true.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;

import ui.ChoiceList;

	final class PasswordChangedListener implements app.payment.ResponseHandler {

		public boolean handleResponse(XmlCommand command, String error, ApiRequest request, int status) {
			Account.getInstance().getStore().refresh();
			ChoiceList.showAlert("Acme Purse", AlertType.INFO, "Пароль успешно изменен.");
			
			// close screens 88 and 101 if they are open
			if (ChoiceList.findScreen(AuthScreens.RECOVERY) != null) {
				ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.RECOVERY));
			}
			
			if (ChoiceList.findScreen(AuthScreens.NEW_PASSWORD) != null) {
				ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.NEW_PASSWORD));
			}
			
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
