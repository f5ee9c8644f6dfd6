/*
 * Drives a debt payment form. The user enters requisites, requests the debt with a dedicated
 * command, and uses a checkbox to decide whether the insurance part is paid. The check goes out
 * through one lazily created request holding the payment. The amount is then computed from that
 * request's "sum" and "insurance" extra fields and cannot be edited by hand. For "pay" commands
 * with paymentMode 1, responses and error codes are answered here with an alert instead of by the
 * base form.
 */
package app.visa.debt;

import app.payment.AccountList;
import app.payment.ApiRequest;
import app.payment.CardTransferRequest;
import app.payment.PaymentForm;
import app.payment.ExtraField;
import app.payment.XmlCommand;
import app.tariff.Money;
import ui.ChoiceList;
import ui.Component;
import ui.FormItem;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class DebtForm extends PaymentForm {
	private final Command learnDebtCommand = new Command("Узнать задолженность", Command.ITEM, 10);
	private final FormItem debtItem = FormItem.createFromCommand(this.learnDebtCommand);
	private final FormItem payItem = FormItem.createUncheckedBox("Оплатить страховку");
	private CardTransferRequest itemList = null;

	/**
	 * Created once and reused, so updateAmount reads extra fields from the same request object
	 * that the debt command sends.
	 */
	private CardTransferRequest getCheckRequest() {
		if(this.itemList == null) {
			this.itemList = new CardTransferRequest((byte)0);
			this.itemList.addElement(this.payment);
		}

		return this.itemList;
	}

	protected final void addAmounts() {
		super.addAmounts();
		this.amountField.selectable = false;
	}

	protected final void addRequisites() {
		AccountList accounts;
		(accounts = this.payment.getAccountInfo()).removeElement(accounts.findByType("insurance"));
		super.addRequisites();
		this.form.add(this.debtItem);
		this.form.add(this.payItem);
		this.debtItem.addListener(this);
		this.payItem.addListener(this);
	}

	public final void onComponentEvent(Component component, short event) {
		if(event == 3) {
			if(component.getBackCommand() == this.learnDebtCommand) {
				if(this.validateRequisites()) {
					this.getCheckRequest().sendCheckPay(this);
				}

				// Returns even when validation fails, so this command never reaches the base
				// handler.
				return;
			}
		} else if(event == 1 && component == this.payItem) {
			this.updateAmount();
			return;
		}

		super.onComponentEvent(component, event);
	}

	private void updateAmount() {
		Vector fields = this.getCheckRequest().getExtraFields();
		Money sum = null;
		Money deduction = null;

		for(int i = 0; i<fields.size(); ++i) {
			if("sum".equals(((ExtraField)fields.elementAt(i)).getName())) {
				sum = new Money(((ExtraField)fields.elementAt(i)).getValue(), 643);
			} else if("insurance".equals(((ExtraField)fields.elementAt(i)).getName())) {
				deduction = new Money(((ExtraField)fields.elementAt(i)).getValue(), 643);
			}
		}

		// Example: sum 1000 and insurance 150 with the box unchecked gives 850, while checked
		// keeps 1000. Without a non-empty sum the field is left as it was.
		if(sum!=null && !sum.isEmpty()) {
			if(!this.payItem.isChecked()) {
				sum = sum.subtract(deduction);
			}

			this.amountField.setAmount(sum);
		}

	}

	public final boolean handleResponse(XmlCommand xml, String message, ApiRequest request, int code) {
		if("pay".equals(xml.getCommandName()) && ((CardTransferRequest)xml).paymentMode == 1) {
			ChoiceList.showAlert(this.payment.getAccountNumber(), AlertType.INFO, message);
			this.updateAmount();
			return true;
		} else {
			return super.handleResponse(xml, message, request, code);
		}
	}

	public final boolean handleErrorCode(XmlCommand xml, String message, int code) {
		if("pay".equals(xml.getCommandName()) && ((CardTransferRequest)xml).paymentMode == 1) {
			ChoiceList.showAlert("Mobile Purse", AlertType.INFO, message);
			this.amountField.setAmount(new Money(0L, this.payment.getWallet().getCurrency().getCurrency()));
			return true;
		} else {
			return super.handleErrorCode(xml, message, code);
		}
	}
}
