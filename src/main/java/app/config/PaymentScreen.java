/*
 * Drives a payment form that first checks a booking with the server and only then shows the amount
 * and allows payment. At first the amount, fee and comment widgets are removed and the pay command
 * is replaced by an info command. An info button is added after the account field. When the info
 * command fires and the account is valid, a lazily built CardTransferRequest sends a check. A
 * "pay" response in mode 1 adds route, passenger and info fields, fills them and the amount from
 * the server's extra fields, and enables paying. A "pay" error in mode 1 strips the same widgets
 * again.
 */
package app.config;

import app.payment.AccountItem;
import app.payment.ApiRequest;
import app.payment.AuthScreens;
import app.payment.ExtraField;
import app.payment.PaymentForm;
import app.payment.CardTransferRequest;
import app.payment.XmlCommand;
import app.tariff.Money;
import ui.Component;
import ui.FormItem;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class PaymentScreen extends PaymentForm {
	/**
	 * This static command is shared by all instances. onComponentEvent matches it by identity
	 * through getBackCommand.
	 */
	private static Command infoCommand = new Command("Получить информацию",
			Command.SCREEN, 10);
	private final FormItem infoButton = FormItem.createFromCommand(infoCommand);
	private final FormItem routeField = FormItem.createLabelValue("Маршрут",
			(String) null);
	private final FormItem passengersField = FormItem.createLabelValue("Число пассажиров",
			(String) null);
	private final FormItem infoField = FormItem.createLabelValue("Комментарий:",
			(String) null);
	private FormItem payButton;
	private CardTransferRequest request;

	/**
	 * The request is built once and reused. sendCheckPay, getResultCode and getExtraFields
	 * therefore all work on the same object, and the payment is added to it only on the first
	 * call.
	 */
	private CardTransferRequest getRequest() {
		if (request != null) {
			return request;
		}
		request = new CardTransferRequest((byte) 0);

		request.addElement(payment);

		return request;
	}

	protected final void addNameField() {
		super.addNameField();
		// This cast requires the payment's wallet to be an AirlineRegistry, otherwise it throws
		// ClassCastException.
		AirlineRegistry info = (AirlineRegistry) this.payment.getWallet();
		form.addText("Забронировать билет Вы можете на сайте компании "
				+ info.website);
		form.addText("При успешной оплате на Ваш номер придёт SMS с уведомлением.");
	}

	/**
	 * The amount widgets are removed until the server answers. handleResponse brings them back by
	 * calling super.addAmounts directly.
	 */
	protected final void addAmounts() {
		super.addAmounts();
		form.remove(amountLabel);
		form.remove(this.debitLabel);
		form.remove(feeField);
		form.remove(amountField);
	}

	protected final void addCommentField() {
		super.addCommentField();
		form.remove(commentField);
		form.remove(commentLabel);
	}

	// shows the pay button only when the payment list has a saved index
	protected final void addFavoriteAndButtons() {
		// getRequest() creates the request if needed. The pay button is built on first use and
		// appended at the end only if it is not already on the form, so repeated calls never add
		// it twice.
		if (getRequest().getResultCode() != -1) {
			if (!form.items.contains(payButton)) {
				if (payButton == null) {
					payButton = FormItem.createFromCommand(AuthScreens.payCommand);
				}
				form.insertAt(payButton, form.items.size());
			}
		}
		else {
			form.remove(payButton);
		}
	}

	public final boolean handleErrorCode(XmlCommand e, String message, int id) {
		// This undoes everything handleResponse added, which returns the form to its pre-check
		// layout before the base class handles the error.
		if ("pay".equals(e.getCommandName()) && e instanceof CardTransferRequest
				&& ((CardTransferRequest) e).paymentMode == 1) {
			form.remove(routeField);
			form.remove(passengersField);
			form.remove(infoField);
			form.remove(payButton);
			form.remove(feeField);
			form.remove(amountField);
			form.remove(amountLabel);
			form.remove(debitLabel);
			form.commandBar.removeCommand(AuthScreens.payCommand);
		}
		return super.handleErrorCode(e, message, id);
	}

	protected final void addCommands() {
		super.addCommands();

		form.commandBar.addCommand(infoCommand);

		// Removing the pay command here means payment cannot start until a successful check
		// response adds it back.
		form.commandBar.removeCommand(AuthScreens.payCommand);
	}

	protected final void addRequisiteField(AccountItem item) {
		super.addRequisiteField(item);
		// The info button is placed directly after the booking-code field that AirlineRegistry
		// defines.
		if (item.type.equals("account")) {
			this.form.add(infoButton);
		}
	}

	public final void onComponentEvent(Component source, short event) {
		// Only event 3 from a component whose back command is infoCommand triggers the check. If
		// the account fails validation, nothing is sent, and every other event goes to the base
		// class.
		if (event == 3
				&& source.getBackCommand() == infoCommand) {
			if (this.validateRequisite(payment.getAccountInfo().findAccount())) {
				getRequest().sendCheckPay(this);
			}
		}
		else {
			super.onComponentEvent(source, event);
		}
	}

	public final boolean handleResponse(XmlCommand e, String message, ApiRequest m, int id) {
		if ("pay".equals(e.getCommandName()) && e instanceof CardTransferRequest
				&& ((CardTransferRequest) e).paymentMode == 1) {
			// routeField acts as the marker, so a second response refills the values without
			// adding the fields again.
			if (!form.items.contains(this.routeField)) {
				form.add(routeField);
				form.add(passengersField);
				form.add(infoField);
				super.addAmounts();
			}
			// fill the form with the values returned by the server
			Vector fields = getRequest().getExtraFields();
			// Names other than the four handled ones are ignored. For example, a "sum" value of
			// "150.5" becomes 15050 hundredths in currency 643.
			for (int i = 0; i < fields.size(); ++i) {
				if (((ExtraField) fields.elementAt(i)).getName().equals("sum")) {
					Money serverAmount = new Money(
							((ExtraField) fields.elementAt(i)).getValue(),
							643);
					this.amountField.setAmount(serverAmount);
				}
				else if (((ExtraField) fields.elementAt(i)).getName().equals("route")) {
					this.routeField.setValue(((ExtraField) fields.elementAt(i)).getValue());
				}
				else if (((ExtraField) fields.elementAt(i)).getName().equals("pas_sum")) {
					this.passengersField.setValue(((ExtraField) fields.elementAt(i)).getValue());
				}
				else if (((ExtraField) fields.elementAt(i)).getName().equals("info")) {
					this.infoField.setValue(((ExtraField) fields.elementAt(i)).getValue());
				}
			}
			// Making the amount non-selectable keeps the server-supplied sum from being edited.
			// The pay command is then enabled and addFavoriteAndButtons is rerun so the pay button
			// appears if the result code is not -1.
			amountField.selectable = false;
			form.commandBar.addCommand(AuthScreens.payCommand);
			addFavoriteAndButtons();
			form.repaint();
		}
		return super.handleResponse(e, message, m, id);
	}
}
