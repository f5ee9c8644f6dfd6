/*
 * Handles every outcome of a currency rate request by going back to the card details view with
 * null arguments. Error codes, faults and rejections first show an info alert saying the currency
 * rate could not be loaded. Each method returns true.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;

import ui.ChoiceList;

final class CurrencyLoadFailureHandler implements ResponseHandler {

	private final AuthScreens screen;

	CurrencyLoadFailureHandler(final AuthScreens screen) {
		this.screen = screen;
	}

	/**
	 * A normal response shows no alert; its text, request and status are not inspected.
	 */
	public boolean handleResponse(XmlCommand command, String error, ApiRequest request, int status) {
		this.screen.showCardDetails(null, null);
		return true;
	}

	public boolean handleErrorCode(final XmlCommand command, final String error, final int errCode) {
		ChoiceList.showAlert("Acme Prepaid", AlertType.INFO, "Не удалось загрузить курс валюты.");
		this.screen.showCardDetails(null, null);	
		return true;
	}

	public boolean handleFault(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		ChoiceList.showAlert("Acme Prepaid", AlertType.INFO, "Не удалось загрузить курс валюты.");
		this.screen.showCardDetails(null, null);	
		return true;
	}

	public boolean handleRejection(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		ChoiceList.showAlert("Acme Prepaid", AlertType.INFO, "Не удалось загрузить курс валюты.");
		this.screen.showCardDetails(null, null);	
		return true;
	}
}
