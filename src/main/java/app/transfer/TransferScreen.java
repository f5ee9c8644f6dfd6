/*
 * The money transfer form, built on PaymentForm by overriding its form-building hooks. These add
 * an intro text before the name field and, after the buttons, notices and a link to the offer
 * document. The amount section gets a currency picker whose entries carry currency codes for
 * CurrencyListener. Account requisites are entered in a plus-number input. onComponentEvent opens
 * the offer document and passes every other event to PaymentForm.
 */
package app.transfer;

import app.payment.AccountItem;
import app.payment.AuthScreens;
import app.payment.Account;
import app.payment.PaymentForm;
import app.payment.Provider;
import app.tariff.Money;

import ui.Component;
import ui.DatePicker;
import ui.FormItem;
import ui.PaymentInputForm;

import util.AppUtils;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TransferScreen extends PaymentForm {
   /**
    * Compared by identity in onComponentEvent to recognise the offer link item.
    */
   private final Command offerCommand = new Command("Оферта", Command.ITEM, 1);

   protected final void addNameField() {
      this.form.addText("Переводы Visa Acme Wallet позволяют отправить деньги друзьям и знакомым: достаточно знать номер мобильного телефона*");
      super.addNameField();
   }

   /**
    * The amount label and field are added only when they are not yet in the form. The debit label
    * and fee field are removed and the fee row is rebuilt through addFeeRow at the amount field's
    * position.
    */
   protected final void addAmounts() {
      Provider wallet = super.payment.getWallet();
      this.amountLabel.setText("Сумма к зачислению:");
      if (!this.form.items.contains(this.amountLabel)) {
         this.form.add(this.amountLabel);
      }

      // A preset wallet amount is shown and locked because the field becomes unselectable; without
      // a preset, the payment's own amount stays editable.
      Money amount = wallet.hasPresetAmount() ? wallet.presetAmount : super.payment.amount;
      this.amountField.setAmount(amount);
      this.amountField.selectable = !wallet.hasPresetAmount();
      if (!this.form.items.contains(this.amountField)) {
         this.form.add(this.amountField);
      }

      int amountIndex = this.form.items.indexOf(this.amountField);
      this.form.remove(this.debitLabel);
      this.form.remove(this.feeField);
      this.addFeeRow(wallet, amountIndex);
      this.form.add(new FormItem("Перевести в валюте"));
      Vector choices = new Vector();
      FormItem selected = null;

      // One entry per balance of the account, tagged with its currency code as an Integer. The
      // entry matching the wallet currency is preselected; if none matches, nothing is
      // preselected.
      for (int i = 0; i < Account.getInstance().balances.size(); ++i) {
         int code = ((Money) Account.getInstance().balances.elementAt(i)).currency;
         FormItem choice;
         (choice = FormItem.createWithIcon(Account.getInstance().getCurrencyName(code), (Image) null)).tag = new Integer(code);
         if (code == super.payment.getWallet().getCurrency().getCurrency()) {
            selected = choice;
         }

         choices.addElement(choice);
      }

      DatePicker currencyPicker;
      (currencyPicker = new DatePicker("Перевести в валюте", choices, selected)).addListener(new CurrencyListener(this));
      this.form.add(currencyPicker);
   }

   protected final void addFavoriteAndButtons() {
      super.addFavoriteAndButtons();
      this.form.add(FormItem.createSeparator());
      this.form.addText("Visa Acme Wallet направит получателю SMS-уведомление о поступлении перевода.");
      this.form.addText("Чтобы воспользоваться деньгами получателю достаточно войти в Visa Acme Wallet или зарегистрироваться.");
      this.form.add(FormItem.createHeader("* Переводы осуществляются на номера российских операторов сотовой связи. Переводы осуществляются через Акме Банк (ЗАО). Услуга оказывается на основании Оферты."));
      this.form.add(FormItem.createFromCommand(this.offerCommand));
   }

   /**
    * For an account item the entered value goes into a plus-number input prefilled with
    * displayText and kept in item.data; other items use the PaymentForm field.
    */
   protected final void addRequisiteField(AccountItem item) {
      if (item.isAccount()) {
         this.form.addText(AppUtils.caption(item.label));
         PaymentInputForm input = PaymentInputForm.createPlusNumberForm();
         String value = item.displayText;
         super.payment.getWallet();
         input.setText(value);
         this.form.add(input);
         item.data = input;
      } else {
         super.addRequisiteField(item);
      }
   }

   /**
    * The offer link is recognised by its back command. Under MIDP, a true result from
    * platformRequest means the MIDlet must exit before the document can open, so it is destroyed
    * in that case.
    */
   public final void onComponentEvent(Component component, short event) {
      if (component.getBackCommand() == this.offerCommand) {
         try {
            String url = "http://docs.acme.example/doc/oferta_pfp.pdf";
            MIDlet midlet;
            if ((midlet = AuthScreens.app).platformRequest(url)) {
               midlet.notifyDestroyed();
            }
         } catch (ConnectionNotFoundException e) {
            // The platform cannot open the document; stay on the screen.
         }

      } else {
         super.onComponentEvent(component, event);
      }
   }

   // Accessors used by CurrencyListener.
   static PaymentInputForm getAmountItem(TransferScreen screen) {
      // Returns the amountField that addAmounts placed in the form, so setCurrency changes the
      // visible field.
      return screen.amountField;
   }

   static void refresh(TransferScreen screen) {
      screen.refresh();
   }
}
