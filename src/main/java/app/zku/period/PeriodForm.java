/*
 * Lets the user pick a billing period, either one month or a range of months within one year. The
 * result is written into the payment's "period" requisite as start month, end month and year, with
 * both months in two digits, separated by slashes, and then the payment form is shown.
 * showPeriodForm must run first: it binds the payment and period item, seeds the pickers from the
 * stored text or the current date, and registers this object as listener. onComponentEvent shows
 * or hides the end-month row when a radio item changes, and validates on the next command.
 */
package app.zku.period;

import app.payment.AccountItem;
import app.payment.AuthScreens;
import app.payment.PaymentForm;
import app.payment.PaymentItem;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.MenuScreen;
import util.AppUtils;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PeriodForm implements ComponentListener {
	private final ChoiceList form;
	private final FormItem monthLabel;
	private AccountItem period;
	private PaymentItem payment;
	private final FormItem spacerItem;
	private final FormItem oneMonthItem;
	private final FormItem periodItem;
	private final DatePicker monthChoice;
	private final DatePicker endMonthChoice;
	private final DatePicker yearChoice;

	public PeriodForm() {
		this.monthLabel = new FormItem(AppUtils.caption("С месяца по месяц"));
		this.spacerItem = new FormItem("");
		this.oneMonthItem = FormItem.createRadioItem("За один месяц", 1);
		this.periodItem = FormItem.createRadioItem("За период включительно", 1);
		this.monthChoice = DatePicker.createMonthPicker();
		this.endMonthChoice = DatePicker.createMonthPicker();
		this.yearChoice = DatePicker.createYearPicker(new Date());
		this.form = new ChoiceList("ЖКУ Санкт-Петербург");
	}

	public final void showPeriodForm(PaymentItem paymentItem) {
		this.payment = paymentItem;
		this.period = paymentItem.getAccountInfo().findByType("period");
		int startMonth;
		int endMonth;
		int year;
		int[] parts;
		// With no stored text both months take the current Calendar month, which is zero-based
		// like the picker tags, so the form opens on a single month.
		if(this.period.displayText == null || this.period.displayText.length() == 0) {
			startMonth = endMonth = Calendar.getInstance().get(Calendar.MONTH);
			year = Calendar.getInstance().get(Calendar.YEAR);
		} else {
			// stored as start month / end month / year
			String text;
			parts = new int[3];
			text = this.period.displayText;
			// Fields are read at fixed offsets 0–2, 3–5 and from 6 on. Months are shifted down by
			// one to zero-based tags, so text starting "02/04/" gives start 1 and end 3.
			parts[0] = Integer.parseInt(text.substring(0, 2))-1;
			parts[1] = Integer.parseInt(text.substring(3, 5)) - 1;
			parts[2] = Integer.parseInt(text.substring(6));
			startMonth = parts[0];
			endMonth = parts[1];
			year = parts[2];
		}

		this.form.addText("Укажите период для оплаты:");
		this.form.add(this.oneMonthItem);
		this.form.add(this.periodItem);
		this.form.add(this.monthChoice);
		this.form.add(this.yearChoice);
		this.yearChoice.selectByTag(new Integer(year));
		this.monthChoice.selectByTag(new Integer(startMonth));
		this.endMonthChoice.selectByTag(new Integer(endMonth));
		this.periodItem.addListener(this);
		this.oneMonthItem.addListener(this);
		// Equal months check the single-month item and different ones the range item, so a stored
		// range reopens with the range option selected.
		this.oneMonthItem.setChecked(startMonth == endMonth);
		this.periodItem.setChecked(startMonth != endMonth);
		this.form.commandBar.addCommand(AuthScreens.nextCommand);
		this.form.commandBar.addCommand(MenuScreen.goBackCommand);
		this.form.commandBar.addListener(this);
		this.form.add(FormItem.createFromCommand(AuthScreens.nextCommand));
		ChoiceList.show(this.form);
	}

	public final void onComponentEvent(Component component, short event) {
		if(event == 3 && component.getBackCommand() == MenuScreen.goBackCommand) {
			ChoiceList.goBack();
		} else if(event == 1 && (component == this.periodItem || component == this.oneMonthItem)) {
			if(this.periodItem.isChecked()) {
				// the start month picker stays between the label and the range items
				int index = this.form.items.indexOf(this.periodItem);
				// Resulting order: periodItem, label, start month picker, spacer, end month
				// picker, then the year picker.
				this.form.insertAt(this.monthLabel, ++index);
				index++;
				this.form.insertAt(this.spacerItem, ++index);
				this.form.insertAt(this.endMonthChoice, ++index);
			} else {
				this.form.remove(this.monthLabel);
				this.form.remove(this.spacerItem);
				this.form.remove(this.endMonthChoice);
			}
		} else if(event == 3) {
			Command command = component.getBackCommand();
			boolean valid = false;
			if(command == AuthScreens.nextCommand) {
				int startMonth = ((Integer)this.monthChoice.getSelectedTag()).intValue();
				int endMonth;
				if(this.periodItem.isChecked()) {
					endMonth = ((Integer)this.endMonthChoice.getSelectedTag()).intValue();
				} else {
					endMonth = startMonth;
				}
				// Tags go back to one-based before formatting; the start-after-end check gives the
				// same outcome either way.
				startMonth++;
				endMonth++;
				int year = ((Integer)this.yearChoice.getSelectedTag()).intValue();
				// Only month order is checked, within the single chosen year. For example, start
				// March with end January is rejected and focus moves to the end picker.
				if(startMonth > endMonth) {
					ChoiceList.showAlert("Mobile Purse", AlertType.WARNING, "Период указан неверно");
					this.form.focus(this.endMonthChoice);
				} else {
					valid = true;
					this.period.displayText = AppUtils.twoDigits(startMonth) + "/" + AppUtils.twoDigits(endMonth) + "/" + year;
				}

				if(!valid) {
					return;
				}

				PaymentForm.show(this.payment);
			}
		}

	}
}
