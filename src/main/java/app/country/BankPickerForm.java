/*
 * A payment form that replaces the account requisite with a bank picker. The select command sends
 * a country request with this form as handler, and handleResponse shows the returned items as a
 * choice list. The next command copies the chosen item's name into the visible field and its code
 * into the account requisite, then returns to the form. Other requisites, events and responses go
 * to PaymentForm.
 */
package app.country;

import app.payment.AccountItem;
import app.payment.ApiRequest;
import app.payment.AuthScreens;
import app.payment.PaymentForm;
import app.payment.XmlCommand;
import ui.ChoiceList;
import ui.Component;
import ui.FormItem;
import ui.MenuScreen;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class BankPickerForm extends PaymentForm {

    private final Command selectCommand = new Command("Выбрать банк", Command.ITEM, 10);

    private final FormItem selectLabel = FormItem.createFromCommand(selectCommand);
    /**
     * Shows the chosen name; the value stored in the requisite is the code written in
     * onComponentEvent.
     */
    private final FormItem accountField = new FormItem("");

    /**
     * Adds the bank picker and the account field for the "account" requisite.
     * @param item
     */
    protected final void addRequisiteField(final AccountItem item) {
        if (("account".equals(item.type))) {
            form.add(selectLabel);
            form.add(accountField);

            // An existing non-empty value is shown; otherwise the field stays blank.
            if (item.displayText != null && item.displayText.length() != 0) {
                accountField.setText(item.displayText);
            }

        } else {
            super.addRequisiteField(item);
        }
    }

    public final void onComponentEvent(final Component component, final short type) {
        // Only events of type 3 are inspected here, by their back command; anything not handled
        // falls through to the superclass.
        if (type == 3) {
            final Command command = component.getBackCommand();

            if (command == MenuScreen.goBackCommand) {
                ChoiceList.goBack();
                return;
            } else if (command == selectCommand) {
                Country country = Country.create();
                country.send(this);
                return;
            } else if (command == AuthScreens.nextCommand) {
                // The selected row's tag holds the Country that handleResponse placed there.
                Country country = (Country) component.getOwner().getSelectedItem().tag;

                accountField.setText(country.name);

                // setAccountText finds the account field under the selected account_type choice,
                // or else the oper_type choice, and stores the code there.
                payment.getAccountInfo().setAccountText(country.code);
                ChoiceList.show(form);
                return;
            }
        }

        super.onComponentEvent(component, type);
    }

    public final boolean handleResponse(final XmlCommand cmd, final String data, final ApiRequest caller, int error) {
        final String commandName = cmd.getCommandName();

        if ("get-contact-countries".equals(commandName)) {
            Country country = (Country) cmd;
            ChoiceList cl = new ChoiceList("Точка выдачи");
            final Vector items = country.getItems();

            for (int i = 0; i < items.size(); i++) {
                items.elementAt(i).toString();
                final Country item = (Country) items.elementAt(i);
                final FormItem formItem = FormItem.createWithIcon(
                        item.name, (Image) null
                );

                // Keeping the Country in the tag lets onComponentEvent read back its name and code
                // when the row is chosen.
                formItem.tag = item;
                cl.add(formItem);
            }

            cl.data = country;
            cl.commandBar.addCommand(MenuScreen.goBackCommand);
            cl.commandBar.addCommand(AuthScreens.nextCommand);
            // This form listens to the list's commands, so back and next return to
            // onComponentEvent.
            cl.commandBar.setListener(BankPickerForm.this);
            ChoiceList.show(cl);

            return true;
        }

        return super.handleResponse(cmd, data, caller, error);
    }

    protected final boolean validateRequisite(final AccountItem field) {
        return super.validateRequisite(field);
    }
}
