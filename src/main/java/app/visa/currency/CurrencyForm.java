/*
 * Builds a card payment form where the user chooses the card currency, rubles (tag 643) or US
 * dollars (tag 840). addAmounts lays out the amount, the fee row and the currency picker. The
 * picker's CurrencyCommandListener reaches the inherited amount field and payment, and triggers
 * commission and rate refreshes, through the static helpers at the end of the class. pay sends
 * either the payment itself or, for dollars, a copy bound to another wallet.
 */
package app.visa.currency;

import app.payment.AccountItem;
import app.payment.AuthScreens;
import app.payment.CardTransferRequest;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.payment.Provider;
import app.payment.Account;
import app.tariff.Money;
import util.AppUtils;
import ui.Component;
import ui.DatePicker;
import ui.FormItem;
import ui.PaymentInputForm;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class CurrencyForm extends PaymentForm {
	private final Command offerCommand = new Command("Оферта", Command.ITEM, 10);

	protected final void addAmounts() {
		Provider walletItem = this.payment.getWallet();
		
		this.amountLabel.setText("Сумма к зачислению:");
		if(!this.form.items.contains(this.amountLabel)) this.form.add(this.amountLabel);
		
		// A preset amount on the wallet wins over the payment's own amount and also locks the
		// field, since selectable is set to the opposite of hasPresetAmount.
		Money amount = walletItem.hasPresetAmount()?walletItem.presetAmount:this.payment.amount;
		this.amountField.setAmount(amount);
		this.amountField.selectable = !walletItem.hasPresetAmount();
		if(!this.form.items.contains(this.amountField)) this.form.add(this.amountField);
		final int amountIndex = this.form.items.indexOf(this.amountField);
		this.form.remove(this.debitLabel);
		this.form.remove(this.feeField);
		// The debit label and fee field are taken out, and the fee row goes in at the amount
		// field's index.
		this.addFeeRow(walletItem, amountIndex);
		
		this.form.add(new FormItem("Валюта карты"));
		Vector currencyItems = new Vector();
		FormItem rubItem;
		(rubItem = FormItem.createWithIcon("Рубли", (Image)null)).tag = new Integer(643);
		currencyItems.addElement(rubItem);
		FormItem defaultItem = rubItem;
		FormItem usdItem;
		(usdItem = FormItem.createWithIcon("Доллары США", (Image)null)).tag = new Integer(840);
		currencyItems.addElement(usdItem);
		DatePicker currencyPicker;
		(currencyPicker = new DatePicker("Валюта карты", currencyItems, defaultItem)).addListener(new CurrencyCommandListener(this));
		this.form.add(currencyPicker);
	}

	public final void pay() {
		CardTransferRequest request = new CardTransferRequest((byte)0);
		// The currency comes from the amount field, which the listener sets on each picker change.
		// For 840 a copy of the payment is loaded with wallet 23321 and given the original
		// wallet's selected option, so the user's chosen source carries over.
		if(this.amountField.buildAmount().currency == 840) {
			PaymentItem usdPayment;
			(usdPayment = this.payment.copy()).loadWallet(23321);
			usdPayment.getWallet().setSelectedOption(this.payment.getWallet().getSelectedOption());
			request.addElement(usdPayment);
		} else {
			request.addElement(this.payment);
		}

		request.sendAuthPay(this);
	}

	protected final void addRequisiteField(AccountItem item) {
		AccountItem accountItem;
		// An account item with null or empty text is prefilled with the phone from the Account
		// singleton before its input form is built.
		if((accountItem = item).isAccount() && (accountItem.displayText==null || accountItem.displayText.length()==0)) {
			accountItem.displayText = Account.getInstance().getPhone();
		}

		if(accountItem.isAccount()) {
			this.form.addText(AppUtils.caption(accountItem.label));
			PaymentInputForm phoneForm;
			(phoneForm = PaymentInputForm.createPlusNumberForm()).distributeInput(accountItem.displayText);
			this.form.add(phoneForm);
			accountItem.data = phoneForm;
		} else {
			super.addRequisiteField(accountItem);
		}

		if(accountItem.isAccount()) {
			this.form.add(FormItem.createHeader("На данный номер телефона будет выслано SMS-сообщение с реквизитами карты."));
		}

	}

	protected final void addFavoriteAndButtons() {
		super.addFavoriteAndButtons();
		this.form.commandBar.addCommand(this.offerCommand);
		this.form.add(FormItem.createHeader("Услуга предоставляется согласно оферте. Подробнее на http://offer.example"));
	}

	public final void onComponentEvent(Component component, short event) {
		if(event == 3 && component.getBackCommand() == this.offerCommand) {
			try {
				// Under MIDP, platformRequest returns true when the MIDlet must exit before the
				// request can be served, hence notifyDestroyed.
				if(AuthScreens.app.platformRequest("http://docs.example/doc/oferta_visa_v5.pdf")) {
					AuthScreens.app.notifyDestroyed();
				}
			} catch(ConnectionNotFoundException e) {
				// no handler for the document link; stay on the form
			}

		} else {
			super.onComponentEvent(component, event);
		}
	}

	/**
	 * These package-level accessors are how CurrencyCommandListener, which is not a subclass,
	 * reaches the inherited amount field, payment and refresh methods.
	 */
	static PaymentInputForm amountFieldOf(CurrencyForm form) {
		return form.amountField;
	}

	static PaymentItem paymentOf(CurrencyForm form) {
		return form.payment;
	}

	static void refreshCommission(CurrencyForm form) {
		form.addCommissionInfo();
	}

	static void refreshRate(CurrencyForm form) {
		form.updateRateInfo();
	}
}
