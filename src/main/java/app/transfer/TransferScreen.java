package app.transfer;

import app.payment.AccountItem;
import app.payment.AuthScreens;
import app.payment.CurrencyRegistry;
import app.payment.Dispatcher;
import app.payment.Request;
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

public final class TransferScreen extends Dispatcher {
   private final Command offerCommand = new Command("Оферта", 8, 1);

   protected final void addNameField() {
      this.form.addText("Переводы Visa Acme Wallet позволяют отправить деньги друзьям и знакомым: достаточно знать номер мобильного телефона*");
      super.addNameField();
   }

   protected final void addAmounts() {
      Request wallet = super.payment.getWallet();
      this.amountLabel.setLabel("Сумма к зачислению:");
      if (!this.form.items.contains(this.amountLabel)) {
         this.form.add(this.amountLabel);
      }

      Money currency = wallet.hasCurrency() ? wallet.currency : super.payment.defaultCurrency;
      this.amountInput.setCurrency(currency);
      this.amountInput.readOnly = !wallet.hasCurrency();
      if (!this.form.items.contains(this.amountInput)) {
         this.form.add(this.amountInput);
      }

      int amountIndex = this.form.items.indexOf(this.amountInput);
      this.form.remove(this.feeItem);
      this.form.remove(this.totalItem);
      this.addAmountRow(wallet, amountIndex);
      this.form.add(new FormItem("Перевести в валюте"));
      Vector choices = new Vector();
      FormItem selected = null;

      for (int i = 0; i < CurrencyRegistry.getInstance().currencies.size(); ++i) {
         int code = ((Money) CurrencyRegistry.getInstance().currencies.elementAt(i)).code;
         FormItem choice;
         (choice = FormItem.createItem(CurrencyRegistry.getInstance().getName(code), (Image) null)).tag = new Integer(code);
         if (code == super.payment.getWallet().getBalance().getCurrencyCode()) {
            selected = choice;
         }

         choices.addElement(choice);
      }

      DatePicker currencyPicker;
      (currencyPicker = new DatePicker("Перевести в валюте", choices, selected)).setListener(new CurrencyListener(this));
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

   protected final void selectProvider(AccountItem item) {
      if (item.isAccount()) {
         this.form.addText(AppUtils.getLabel(item.id));
         PaymentInputForm input;
         PaymentInputForm numberInput = input = PaymentInputForm.createPlusNumberForm();
         String value = item.value;
         super.payment.getWallet();
         numberInput.setText(value);
         this.form.add(input);
         item.data = input;
      } else {
         super.selectProvider(item);
      }
   }

   public final void onComponentEvent(Component component, short event) {
      if (component.getBackCommand() == this.offerCommand) {
         try {
            String url = "http://docs.acme.example/doc/oferta_pfp.pdf";
            MIDlet midlet;
            if ((midlet = (MIDlet) AuthScreens.app).platformRequest(url)) {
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
      return screen.amountInput;
   }

   static void refresh(TransferScreen screen) {
      screen.recalculate();
   }
}
