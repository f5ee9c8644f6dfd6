/*
 * Runs a series of screens for ordering a card: personal data, delivery method, region, delivery
 * city and address, ending in the payment form. showStep builds each screen from the session's
 * account fields and registers this object as its listener. onComponentEvent reads the chosen
 * command, stores the choice in those fields and calls next, which picks the following screen. The
 * delivery choice kept in the key field decides the path: with "0" the wizard asks the server for
 * the region's delivery periods and shows the city screen, and with "99" it skips that screen and
 * asks for a city on the address screen.
 */
package qiwi.card;

import app.payment.ApiRequest;
import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.AuthScreens;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import app.tariff.Money;
import util.AppUtils;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PaymentWizard implements ComponentListener {
  private PaymentItem session;
  private AccountList profile;
  /**
   * Index of the screen shown last; both next and onComponentEvent branch on it, so it must match
   * the visible screen.
   */
  private int step = 0;

  public final void start(PaymentItem session) {
    this.session = session;
    this.profile = this.session.getAccountInfo();
    showStep(0);
  }
  
  private void showStep(int step) {
    this.step = step;
    // A new list is built on each call; steps 1 to 3 are pick-one lists and the others are input
    // screens.
    ChoiceList form = new ChoiceList(510, session.getAccountNumber()); 
    switch (step) {
    case 0: //PERSON
      addField(form, profile.findByType("from_name_f"));
      addField(form, profile.findByType("from_name"));
      addField(form, profile.findByType("from_name_p"));
      addField(form, profile.findByType("document_number"));
      addField(form, profile.findByType("document_where"));
      addField(form, profile.findByType("document_date"));
      break;
    case 1: //DELIVERY
      form.add(FormItem.createWithIcon("Почта России", null));
      form.add(FormItem.createWithIcon("Курьерская служба СПСР-Экспресс", null));
      break;
    case 2: //REGION
      form.stripedRows = true;
      Vector regions = RegionCatalog.getRegions();
      for (int i = 0; i < regions.size(); i++) {
        RegionRequest item = (RegionRequest) regions.elementAt(i);
        form.add(FormItem.createWithData(item.name, item));
      }
      break;
    case 3: //DELIVERY TIME:
      form.stripedRows = true;
      DeliveryOption option;
      // Needs region to have been set by the region pick, with periods filled from the server
      // reply; options without a period are left out.
      Vector deliveries = region.getItems();
      for (int i = 0; i < deliveries.size(); i++) {
        String sPeriod;
        if ((option = (DeliveryOption) deliveries.elementAt(i)).deliveryPeriod != null
                && option.deliveryPeriod.length() > 0) {
          sPeriod = option.cityName + "\n"
                  + "Ориентировочный срок доставки после изготовления (в днях, исключая выходные и праздники): "
                  + option.deliveryPeriod;
          form.add(FormItem.createWithData(sPeriod, option));
        }
      }
      break;
    case 4: //ADDRESS
      addField(form, profile.findByType("from_index"));
      // The key field holds "99" only after the first delivery option was picked, so only that
      // path asks for the city here; on the other path the city came from the delivery screen.
      if (profile.findByType("key").displayText.equals("99")) {
        addField(form, profile.findByType("from_address_city"));
      }
      addField(form, profile.findByType("from_address_place"));
      addField(form, profile.findByType("from_address_street"));
      addField(form, profile.findByType("from_address_house_1"));
      addField(form, profile.findByType("from_address_house_2"));
      addField(form, profile.findByType("from_address_house_3"));
      addField(form, profile.findByType("from_address_flat"));
      break;
    default:break;
    }
    // Selection screens act as soon as an item is picked; input screens get a Next item and
    // command, which trigger validation.
    if (step == 1 || step == 2 || (step == 3)) {
      form.commandBar.addCommand(MenuScreen.selectCommand);
    } else {
      form.add(FormItem.createFromCommand(AuthScreens.nextCommand));
      form.commandBar.addCommand(AuthScreens.nextCommand);
    }
    form.commandBar.addCommand(MenuScreen.goBackCommand);
    form.commandBar.addListener(this);
    ChoiceList.show(form);
  }
  
  /**
   * Fields that are not selectable, or are flagged, add nothing. A field with a list of allowed
   * values becomes a picker whose entries pair each option label with its value, and the stored
   * value is selected in advance. Other fields become a text input built from the field's pattern,
   * length limit and current text. The field is kept in the component's tag so that validate can
   * write the entered text back.
   */
  private void addField(ChoiceList list, AccountItem field) {
    if (field.fields != null && field.fields.size() > 0) {
      if (field.isSelectable() && !field.flagged) {
        
        list.addText(AppUtils.caption(field.label));
        // список допустимых значений поля
        Vector v = new Vector(field.fields.size());
        for (int j = 0; j < field.fields.size(); j++) {
          v.addElement(FormItem.createWithData((String) field.options.elementAt(j), field.fields.elementAt(j)));
        }
        DatePicker dateList = new DatePicker(field.label, v);
        if (field.displayText != null && field.displayText.length() > 0) {
          //select saved value
          dateList.selectByTag(field.displayText);
        } else {
          dateList.selectByTag(null);
        }
        dateList.setListener(this);
        list.add(dateList);
        dateList.tag = field;
      }
    } else if (field.isSelectable() && !field.flagged) {
      list.addText(AppUtils.caption(field.label));
      String pattern = field.pattern;
      int maxLength = field.maxLength;
      String value = field.displayText;
      field.isAccount();
      session.getWallet();
      Component inputForm = PaymentInputForm.createForm(pattern, maxLength, value);
      list.add(inputForm);
      inputForm.tag = field;
    }
  }
  
  /**
   * Step 2 leads to the city screen only when the key is "0"; step 4 leaves the wizard for the
   * payment form.
   */
  public final void next() {
    switch (step) {
    case 0: showStep(1);
      break;
    case 1: showStep(2);
      break;
    case 2: 
      if (profile.findByType("key").displayText.equals("0")) {
        showStep(3);
      } else {
        showStep(4);
      }
      break;
    case 3: showStep(4);
      break;
    case 4: PaymentForm.show(session);
      break;
    }
  }

  /**
   * Stops at the first unfilled input, focusing it and naming its label; inputs before it have
   * already had their text saved into their fields.
   */
  private static boolean validate(ChoiceList list) {
    final String errMessage = "Неверно введено поле: ";
    Vector v = list.items;
    for (int i = 0, size = v.size(); i < size; i++) {
      Object o = v.elementAt(i);
      if (o instanceof PaymentInputForm) {
        PaymentInputForm c = (PaymentInputForm) o;
        AccountItem field = (AccountItem) c.tag;
        String s = c.getText();

        if (!c.isFilled()) {
          ChoiceList.showAlert("Visa QIWI Wallet", AlertType.ERROR, errMessage + field.label);
          list.focus(c);
          return false;
        }
        field.displayText = s;
      }
    }
    return true;
  }
  
  private RegionRequest region;
  public final void onComponentEvent(Component c, short type) {
    System.out.println("Step: " + String.valueOf(step));
    // Only event type 3 is acted on; any other type just prints the step.
    if (type != 3) {
      return;
    }
    final Command command = c.getBackCommand();
    // back command
    if (command == MenuScreen.goBackCommand) {
      System.out.println("Back - Step: " + String.valueOf(step));
      switch (step) {
      // Going back undoes what the current step stored: leaving the delivery screen clears the
      // key, and leaving the city screen clears the city, the region's periods and the region, so
      // a new region pick starts from nothing.
      case 1: profile.findByType("key").displayText = null;
        step = 0;
        break;
      case 2: step = 1;
        break;
      case 3: profile.findByType("from_address_city").displayText = null;
              region.clearDeliveries();
              region = null;
        step = 2;
        break;
      case 4:
        if (profile.findByType("key").displayText.equals("0")) {
          step = 3;
        } else {
          step = 2;
        }
        break;
      }
      // Returns to the screen already built instead of calling showStep, so earlier entries stay
      // as they were shown.
      ChoiceList.goBack();
      return;
      
    } else if (command == AuthScreens.nextCommand) {
      if (!validate(c.getOwner())) { 
        return;
      }
    } else if (command == MenuScreen.selectCommand) {
      switch (step) {
      case 1: profile.findByType("key").displayText =
              c.getOwner().getSelectedIndex() == 0 ? "99" : "0";
        // Index 0, the first delivery option, presets 10000 with code 643; any other index presets
        // 42500.
        session.getWallet().presetAmount = c.getOwner().getSelectedIndex() == 0 ? new Money(10000L, 643) : new Money(42500L, 643);
        break;
      case 2: region = (RegionRequest)c.getOwner().getSelectedItem().tag;
        profile.findByType("from_address_reg").displayText = region.name;
        // With key "0" the wizard waits for the server: DeliveryListener calls next once a
        // delivery period has arrived, so this branch returns before next is called here.
        if (profile.findByType("key").displayText.equals("0")) {
          new ApiRequest().start(region, new DeliveryListener(this));
          return;
        }
        break;
      case 3: profile.findByType("from_address_city").displayText =
              ((DeliveryOption)c.getOwner().getSelectedItem().tag).cityName;
        break;
      default: return;
      }
    } else {
      return;
    }
    next();
  }

  static RegionRequest getRegion(PaymentWizard wizard) {
    return wizard.region;
  }
}
