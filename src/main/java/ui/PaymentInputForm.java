/*
 * Builds and drives a segmented input field whose value lives in a CompositeInput of EditableText
 * parts, with fixed literal parts between editable ones. The parts come from a small regex-like
 * pattern that createModel parses through nextToken and nextChar, or the amount and date factories
 * build them by hand. mode records the kind of form (0 pattern, 1 amount, 2 date, 3 plus-number)
 * and steers initCommands, onFire, onComponentEvent and commandAction. Firing the field sets
 * backCommand and sends event 3, which opens a full-screen editor. Its OK is parsed back into the
 * parts, the display returns to the owner and listeners get event 0.
 */
package ui;

import app.payment.Account;
import app.tariff.Money;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import util.AppUtils;

public final class PaymentInputForm extends TextInputScreen {
    private static Command enterNumberCommand = new Command("Ввести номер", Command.ITEM, 50);
    private static Command selectDateCommand = new Command("Выбрать дату", Command.ITEM, 50);
    /**
     * Factories change mode after construction and then call initCommands again, so the command
     * set matches the new mode.
     */
    private byte mode = 0;
    private String pattern;
    /**
     * nextChar reads only below this length; it stays -1 for forms made by the protected
     * constructor, whose parts are built by hand.
     */
    private final int sourceLength;
    private int maxLength;
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Index of the last pattern character consumed by nextChar; -1 means nothing read yet, and
     * createModel resets it before parsing.
     */
    private int position = -1;
    /**
     * Currency passed to Money when an amount is parsed; setCurrency and createAmountForm
     * overwrite this default.
     */
    private int currencyCode = 643;

    /**
     * Leaves pattern null and model unset, so the caller must assign model before anything reads
     * parts.
     */
    protected PaymentInputForm() {
        this.maxLength = -1;
        this.sourceLength = -1;
        this.selectable = true;
    }

    /**
     * pattern must be non-null. Escaped parentheses are removed first, so
     * "\(\d{3}\)\d{3}-\d{2}-\d{2}" becomes the phone pattern "(\d{3})\d{3}-\d{2}-\d{2}" that the
     * other methods compare against.
     */
    public static PaymentInputForm createForm(String pattern, int maxLength, String text) {
        int i;
        if (pattern.indexOf("\\(") != -1) {
            for(i = 0; i < pattern.length(); ++i) {
                // Deleting the two characters at i shifts the rest left, so the next check lands
                // one past the kept parenthesis.
                if (pattern.charAt(i) == '\\' && pattern.charAt(i + 1) == '(') {
                    pattern = (new StringBuffer()).append(pattern.substring(0, i)).append(pattern.substring(i + 2)).toString();
                }
            }
        }

        if (pattern.indexOf("\\)") != -1) {
            for(i = 0; i < pattern.length(); ++i) {
                if (pattern.charAt(i) == '\\' && pattern.charAt(i + 1) == ')') {
                    pattern = (new StringBuffer()).append(pattern.substring(0, i)).append(pattern.substring(i + 2)).toString();
                }
            }
        }

        PaymentInputForm form;
        // The date pattern is not parsed: a date form starts at the current date and then takes
        // the text through setText.
        if ("\\d{2}.\\d{2}.\\d{4}".equals(pattern)) {
            form = createDateForm((Date)null);
            form.setText(text);
        } else {
            form = new PaymentInputForm(pattern, maxLength);
            form.applyInput(text);
        }

        return form;
    }

    /**
     * Parses the pattern into parts at once; sourceLength and maxLength must be set before
     * createModel, which reads both.
     */
    public PaymentInputForm(String pattern, int maxLength) {
        this.font = TextInputScreen.INPUT_FONT;
        this.selectable = true;
        this.pattern = pattern;
        this.sourceLength = pattern.length();
        this.maxLength = maxLength;
        this.createModel();
        this.initCommands();
    }

    /**
     * Collects tokens until nextToken returns null at the end of the pattern, summing their
     * capacities.
     */
    protected final void createModel() {
        this.position = -1;
        Vector collected = new Vector(10);
        int total = 0;

        EditableText part;
        for(; (part = this.nextToken()) != null; total += part.capacity()) {
            collected.addElement(part);
        }

        // Shrink the open-ended parts so the whole input fits into maxLength.
        if (total > this.maxLength) {
            // Walks from last to first, keeping total current, so later open-ended parts shrink
            // first. With maxLength 255 and "+\d+" the literal "+" has capacity 1 and the digit
            // part is built with 255, giving a total of 256. The digit part is cut to 255 - (256 -
            // 255) = 254, and total becomes 255.
            for(int i = collected.size() - 1; i >= 0; --i) {
                EditableText chosen = (EditableText)collected.elementAt(i);
                if (chosen.mode == 3) {
                    int before = chosen.capacity();
                    chosen.setCapacity(this.maxLength - (total - before));
                    total += chosen.capacity() - before;
                }
            }
        }

        EditableText[] array = new EditableText[collected.size()];
        collected.copyInto(array);
        this.model = new CompositeInput(this, array);
    }

    /**
     * Clears commands first, so a second call replaces the set. The phone pattern is checked
     * before modes 3 and 2 and gets the number command plus an OperatorLookupListener. Mode 3 gets
     * a ProviderPickListener. The form adds itself as a listener last in every case, so its own
     * onComponentEvent hears events.
     */
    protected final void initCommands() {
        this.clearCommands();
        if (this.mode == 1) {
            this.addCommand(TextInputScreen.ENTER_AMOUNT);
        } else if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(this.pattern)) {
            this.addCommand(enterNumberCommand);
            this.addListener(new OperatorLookupListener(this));
        } else if (this.mode == 3) {
            this.addCommand(enterNumberCommand);
            this.addListener(new ProviderPickListener(this));
        } else if (this.mode == 2) {
            this.addCommand(selectDateCommand);
        } else {
            this.addCommand(TextInputScreen.INSERT_SYMBOL);
        }

        this.addListener(this);
    }

    /**
     * Phone text goes straight to distributeInput. Other text is first tried whole with setText,
     * and any exception falls back to slicing it across the parts.
     */
    public final void applyInput(String text) {
        if (this.pattern == null) {
            this.pattern = "\\w";
        } else if (this.pattern.equals("(\\d{3})\\d{3}-\\d{2}-\\d{2}")) {
            this.distributeInput(text);
        } else {
            try {
                this.setText(text);
            } catch (Exception e) {
                this.distributeInput(text);
            }
        }

    }

    /**
     * For the phone pattern this returns only the editable parts' digits, without the literal
     * brackets and dashes.
     */
    public final String currentValue() {
        return "(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(this.pattern) ? this.joinFieldText() : this.getText();
    }

    public final void onComponentEvent(Component component, short event) {
        String text;
        Form form;
        Displayable displayable;
        TextField field;
        // Event 3 branches pick an editor by mode and by the backCommand that onFire set just
        // before notifying. setCommandListener(this) routes the editor's OK and CANCEL to
        // commandAction.
        if (event == 3 && ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(this.pattern) || this.mode == 3) && component == this && component.getBackCommand() == enterNumberCommand) {
            text = this.joinFieldText().trim();
            // The phone form allows 12 characters as PHONENUMBER; the plus-number form allows 255
            // with constraints mapped by inputConstraints.
            field = new TextField("Номер телефона:", text, this.mode == 3 ? 255 : 12, this.mode == 3 ? this.inputConstraints() : TextField.PHONENUMBER);
            form = new Form("Pocket Purse");
            displayable = form;
            form.append(field);
            displayable.addCommand(TextInputScreen.CANCEL);
            displayable.addCommand(TextInputScreen.OK_COMMAND);
            displayable.setCommandListener(this);
            ChoiceList.getDisplay().setCurrent(displayable);
            ChoiceList.getDisplay().setCurrentItem(field);
        } else if (event == 3 && this.mode == 1 && component == this && component.getBackCommand() == TextInputScreen.ENTER_AMOUNT) {
            // Prefills major units and adds two-digit minor units only when they are non-zero: 12
            // and 5 give "12.05", 12 and 0 give "12".
            StringBuffer buffer = new StringBuffer();
            long major = this.readMajorUnits();
            buffer.append(major);
            int minor;
            if ((minor = this.readMinorUnits()) != 0) {
                buffer.append('.').append(minor < 10 ? (new StringBuffer("0")).append(minor).toString() : Integer.toString(minor));
            }

            text = buffer.toString().trim();
            field = new TextField("Сумма:", text, this.maxLength, TextField.DECIMAL);
            form = new Form("Pocket Purse");
            displayable = form;
            form.append(field);
            displayable.addCommand(TextInputScreen.CANCEL);
            displayable.addCommand(TextInputScreen.OK_COMMAND);
            displayable.setCommandListener(this);
            ChoiceList.getDisplay().setCurrent(displayable);
            ChoiceList.getDisplay().setCurrentItem(field);
        } else if (event == 3 && this.mode == 0 && component == this && this.getBackCommand() == TextInputScreen.INSERT_SYMBOL) {
            text = this.joinFieldText().trim();
            int constraints = this.inputConstraints();
            TextBox textbox = new TextBox("", text, this.maxLength, constraints);
            textbox.addCommand(TextInputScreen.CANCEL);
            textbox.addCommand(TextInputScreen.OK_COMMAND);
            textbox.setCommandListener(this);
            ChoiceList.getDisplay().setCurrent(textbox);
        } else {
            EditableText part;
            CompositeInput composite;
            // Event 0 in amount mode only normalises the integer part, and only while
            // composite.index is 0.
            if (event == 0 && 1 == this.mode) {
                composite = (CompositeInput)this.model;
                String partText;
                partText = (part = composite.parts[0]).getText();
                // Keep the integer part of the amount non-empty and without a leading zero.
                if (composite.index == 0) {
                    if (partText.length() == 0) {
                        part.setText("0");
                    } else if (partText.charAt(0) == '0' && partText.length() != 1) {
                        part.setText(partText.substring(1));
                    }
                }
            } else if (event != 4 && event != 0) {
                if (event == 3 && this.mode == 2 && this.getBackCommand() == selectDateCommand) {
                    form = new Form("");
                    DateField dateField = new DateField("Укажите дату:", DateField.DATE);

                    Date date;
                    try {
                        // readDate throws when a part is not a number, for example when empty; the
                        // picker then opens at the current date.
                        date = this.readDate();
                    } catch (Exception ex) {
                        date = new Date();
                    }

                    dateField.setDate(date);
                    form.append(dateField);
                    form.addCommand(TextInputScreen.CANCEL);
                    form.addCommand(TextInputScreen.OK_COMMAND);
                    form.setCommandListener(this);
                    ChoiceList.getDisplay().setCurrent(form);
                } else {
                    super.onComponentEvent(component, event);
                }
            } else {
                // Reached for event 4, and for event 0 outside amount mode.
                composite = (CompositeInput)this.model;
                int i = composite.parts.length;

                // Only the first non-literal part decides whether to repaint.
                for(int j = 0; j < i; ++j) {
                    part = composite.parts[j];
                    if (part.mode != 1) {
                        // Repaint is skipped only in amount mode when that part reads exactly "0";
                        // here that can only happen for event 4.
                        if ((text = part.getText().trim()).length() != 1 || text.charAt(0) != '0' || this.mode != 1) {
                            this.repaint();
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * On OK, date mode reads the DateField at index 0 of the Form; other modes read the TextField
     * at index 0 or the TextBox. Any other command, CANCEL included, goes to super.
     */
    public final void commandAction(Command command, Displayable displayable) {
        boolean succeeded = false;
        if (command == TextInputScreen.OK_COMMAND) {
            if (this.mode == 2) {
                DateField df = (DateField)((Form)displayable).get(0);
                this.fillDateFields(df.getDate());
                succeeded = true;
            } else {
                String text;
                if (displayable instanceof Form) {
                    text = ((TextField)((Form)displayable).get(0)).getString();
                } else {
                    text = ((TextBox)displayable).getString();
                }

                if (this.mode == 0) {
                    if ("(\\d{3})\\d{3}-\\d{2}-\\d{2}".equals(this.pattern)) {
                        // Keeps the last 10 characters, the digit count of the phone parts:
                        // "81234567890" becomes "1234567890".
                        if (text.length() > 10) {
                            text = text.substring(text.length() - 10);
                        }

                        this.distributeInput(text);
                        succeeded = true;
                    } else {
                        try {
                            this.distributeInput(text);
                            succeeded = true;
                        } catch (Exception ex) {
                            try {
                                this.setText(text);
                                succeeded = true;
                            } catch (Exception inner) {
                            }
                        }
                    }
                } else if (this.mode == 1) {
                    try {
                        // Money parses the typed decimal with this form's currency; a parse
                        // failure is swallowed and succeeded stays false.
                        this.setAmount(new Money(text, this.currencyCode));
                        succeeded = true;
                        this.fireChanged();
                    } catch (Exception ex) {
                    }
                } else if (this.mode == 3) {
                    try {
                        this.distributeInput(text);
                        succeeded = true;
                    } catch (Exception ex) {
                        try {
                            this.setText(text);
                            succeeded = true;
                        } catch (Exception inner) {
                        }
                    }
                }
            }

            // The display returns to the owner whether or not parsing succeeded. Only success
            // sends event 0 and calls onShow, so a rejected entry is dropped without notifying
            // listeners.
            ChoiceList.getDisplay().setCurrent(this.getOwner());
            if (succeeded) {
                this.notifyListeners((short)0);
                this.getOwner().onShow();
            }
        } else {
            super.commandAction(command, displayable);
        }

    }

    /**
     * Only a single-part model maps its part's constraints; multi-part models get 0, which is
     * TextField.ANY.
     */
    private int inputConstraints() {
        int constraints = 0;
        CompositeInput composite;
        if ((composite = (CompositeInput)this.model).parts.length == 1) {
            constraints = super.toConstraints(composite.parts[0].constraints);
        }

        return constraints;
    }

    /**
     * The constructor first builds a mode-0 form with INSERT_SYMBOL. Setting mode 3 and calling
     * initCommands again swaps that for the number command and adds a ProviderPickListener. The
     * model is a literal "+" followed by a required open-ended digit part.
     */
    public static PaymentInputForm createPlusNumberForm() {
        PaymentInputForm form;
        (form = new PaymentInputForm("+\\d+", 255)).mode = 3;
        form.initCommands();
        return form;
    }

    /**
     * Assumes the amount layout, where part 3 is the currency label; a form with fewer parts
     * throws ArrayIndexOutOfBoundsException. The name gets a leading space and listeners get event
     * 0.
     */
    public final void setCurrency(int currencyCode) {
        this.currencyCode = currencyCode;
        EditableText currency = ((CompositeInput)this.model).parts[3];
        currency.setText((new StringBuffer(" ")).append(Account.getInstance().getCurrencyName(currencyCode)).toString());
        this.notifyListeners((short)0);
    }

    /**
     * Layout is major, ".", minor, currency label. setAmount, readMajorUnits, readMinorUnits and
     * setCurrency rely on indexes 0, 2 and 3. maxLength 11 sizes the amount editor. model must be
     * assigned before setAmount, which reads the parts.
     */
    public static PaymentInputForm createAmountForm(int currencyCode) {
        Money zero = new Money(0L, currencyCode);
        PaymentInputForm form;
        (form = new PaymentInputForm()).currencyCode = zero.currency;
        form.mode = 1;
        form.maxLength = 11;
        form.initCommands();
        EditableText majorPart = new EditableText();
        EditableText dot = new EditableText(".");
        EditableText minorPart = new EditableText((byte)2, 2, '0', 1);
        EditableText curPart = new EditableText((new StringBuffer(" ")).append(Account.getInstance().getCurrencyName(zero.currency)).toString());
        EditableText[] parts = new EditableText[]{majorPart, dot, minorPart, curPart};
        CompositeInput composite;
        form.model = composite = new CompositeInput(form, parts);
        form.setAmount(zero);
        composite.selectFirst();
        return form;
    }

    /**
     * Null or empty text is ignored entirely, without even resetting the selection. A single part
     * takes the whole text. Otherwise consecutive slices are cut to each non-literal part's
     * capacity, and characters beyond the total capacity are dropped.
     */
    public final void distributeInput(String text) {
        if (text != null && text.length() != 0) {
            CompositeInput composite = (CompositeInput)this.model;

            try {
                int textPos = 0;
                int length = composite.parts.length;
                boolean hasText = false;
                int j;
                if (length == 1) {
                    composite.parts[0].setText(text);
                } else {
                    for(j = 0; j < length; ++j) {
                        EditableText part;
                        if ((part = composite.parts[j]).mode == 1) {
                            continue;
                        }

                        // A short text ends a part early. With "91612" on the phone pattern the
                        // parts get "916" and "12", then "" because substring past the end throws
                        // and value stays empty.
                        int end = textPos + part.capacity();
                        if (text.length() < end && text.length() > textPos) {
                            end = text.length();
                        }

                        String value = "";

                        try {
                            value = text.substring(textPos, end);
                        } catch (Exception ignored) {
                        }

                        part.setText(value);
                        textPos = end;
                        hasText = true;
                    }
                }

                // Event 0 goes out once per call whenever a part was set, even to an empty slice.
                // An exception from a part's setText stops the loop and skips the event.
                if (hasText) {
                    this.notifyListeners((short)0);
                }
            } catch (Exception e) {
            }

            composite.selectFirst();
        }
    }

    public final void setText(String text) {
        CompositeInput composite = (CompositeInput)this.model;
        composite.setText(text);
        composite.selectFirst();
    }

    /**
     * Literal parts are skipped, and the loop also stops at the first null part.
     */
    public final String joinFieldText() {
        int count = ((CompositeInput)this.model).parts.length;
        StringBuffer collected = new StringBuffer(16);
        EditableText part;

        for(int j = 0; j < count && (part = ((CompositeInput)this.model).parts[j]) != null; ++j) {
            if (part.mode != 1) {
                collected.append(part.getText());
            }
        }

        return collected.toString();
    }

    /**
     * Counts in minor units: 12 major and 5 minor give 1205. readMinorUnits throws
     * NumberFormatException on an empty or non-numeric minor part.
     */
    public final Money buildAmount() {
        return new Money(100L * this.readMajorUnits() + this.readMinorUnits(), this.currencyCode);
    }

    private long readMajorUnits() {
        CompositeInput composite = (CompositeInput)this.model;
        String textValue;
        // A blank integer part counts as 0 rather than failing.
        return (textValue = composite.parts[0].getText().trim()).length() == 0 ? 0L : Long.parseLong(textValue);
    }

    private int readMinorUnits() {
        return Integer.parseInt(((CompositeInput)this.model).parts[2].getText().trim());
    }

    /**
     * Minor units below 10 get a leading zero, so 5 becomes "05". setCurrency already sends event
     * 0, so listeners hear it twice.
     */
    public final void setAmount(Money amount) {
        CompositeInput composite;
        (composite = (CompositeInput)this.model).parts[0].setText(Long.toString(amount.getRubles()));
        composite.parts[2].setText(amount.getKopecks() < 10L ? (new StringBuffer("0")).append(amount.getKopecks()).toString() : Long.toString(amount.getKopecks()));
        this.setCurrency(amount.currency);
        this.notifyListeners((short)0);
    }

    public final boolean isFilled() {
        return ((CompositeInput)this.model).isComplete();
    }

    /**
     * Day, month and year sit at parts 0, 2 and 4, the indexes fillDateFields and parseDateParts
     * use; a null date means the current date.
     */
    public static PaymentInputForm createDateForm(Date date) {
        PaymentInputForm form;
        (form = new PaymentInputForm()).mode = 2;
        form.initCommands();
        EditableText dd = new EditableText((byte)2, 2, '0', 1);
        EditableText dot1 = new EditableText(".");
        EditableText mm = new EditableText((byte)2, 2, '0', 1);
        EditableText dot2 = new EditableText(".");
        EditableText yyyy = new EditableText((byte)2, 4, '0', 1);
        EditableText[] parts = new EditableText[]{dd, dot1, mm, dot2, yyyy};
        CompositeInput composite;
        form.model = composite = new CompositeInput(form, parts);
        form.fillDateFields(date);
        composite.selectFirst();
        return form;
    }

    public static PaymentInputForm createToday() {
        return createDateForm((Date)null);
    }

    /**
     * Overwrites the shared calendar. Calendar.MONTH is zero-based, hence the +1. Day and month
     * get a leading zero when single-digit, so 7 becomes "07"; the year is written as is.
     */
    private void fillDateFields(Date date) {
        Date d = date == null ? new Date() : date;
        this.calendar.setTime(d);

        int[] dateParts = new int[]{this.calendar.get(Calendar.DAY_OF_MONTH), this.calendar.get(Calendar.MONTH) + 1, this.calendar.get(Calendar.YEAR)};

        CompositeInput composite;
        String value;
        if ((value = Integer.toString(dateParts[0])).length() == 1) {
            value = (new StringBuffer("0")).append(value).toString();
        }

        (composite = (CompositeInput)this.model).parts[0].setText(value);
        if ((value = Integer.toString(dateParts[1])).length() == 1) {
            value = (new StringBuffer("0")).append(value).toString();
        }

        composite.parts[2].setText(value);
        composite.parts[4].setText(Integer.toString(dateParts[2]));
    }

    /**
     * The shared calendar keeps the time of day from its last setTime. Calendar.getInstance is
     * lenient by default, so a day past the month's end rolls into the next month instead of
     * failing.
     */
    public final Date readDate() {
        int[] dateParts;
        this.calendar.set(Calendar.YEAR, (dateParts = this.parseDateParts())[0]);
        this.calendar.set(Calendar.MONTH, dateParts[1] - 1);
        this.calendar.set(Calendar.DAY_OF_MONTH, dateParts[2]);
        return this.calendar.getTime();
    }

    /**
     * Returns year, 1-based month and day in that order. Parts are not trimmed, so empty or
     * non-digit text throws NumberFormatException.
     */
    private int[] parseDateParts() {
        CompositeInput composite = (CompositeInput)this.model;
        int dd = Integer.parseInt(composite.parts[0].getText());
        int mm = Integer.parseInt(composite.parts[2].getText());
        int yyyy = Integer.parseInt(composite.parts[4].getText());
        return new int[]{yyyy, mm, dd, 0, 0, 0};
    }

    /**
     * Year-month-day with dashes; dateDottedString below gives day.month.year, the order of the
     * date pattern.
     */
    public final String dateIsoString() {
        int[] parts = this.parseDateParts();
        return (new StringBuffer()).append(parts[0]).append('-').append(AppUtils.twoDigits(parts[1])).append('-').append(AppUtils.twoDigits(parts[2])).toString();
    }

    public final String dateDottedString() {
        int[] parts = this.parseDateParts();
        return (new StringBuffer()).append(AppUtils.twoDigits(parts[2])).append('.').append(AppUtils.twoDigits(parts[1])).append('.').append(parts[0]).toString();
    }

    // Reads the next pattern token: a literal run, or an escaped class (\d, \w, \\) with a quantifier (*, +, {n} or {min,max}).
    private EditableText nextToken() {
        boolean plus = false;
        String literal = null;
        // Unbounded quantifiers take this.maxLength as capacity and minimum check length, which
        // createModel may shrink later. \d sets constraints to 1; \w, \\ and literals keep 65535.
        int maxLength = this.maxLength;
        int minLength = this.maxLength;
        int constraints = 65535;
        char c;
        int type;
        token:
        switch(c = this.nextChar()) {
            // nextChar returns '\n' past the end, so this ends parsing, and a newline inside the
            // pattern ends it too.
            case '\n':
                return null;
            case '\\': {
                switch(this.nextChar()) {
                    case '\\':
                        break;
                    case 'd':
                        constraints = 1;
                        break;
                    case 'w':
                        constraints = 65535;
                        break;
                    default:
                        throw new IllegalArgumentException("[" + this.pattern + "](" + this.position + ")");
                }

                char quantifier;
                switch(quantifier = this.nextChar()) {
                    // Both '*' and '+' give an open-ended type-3 part; '+' also marks it required.
                    case '*':
                        break;
                    case '+':
                        plus = true;
                        break;
                    // "{2,5}" gives minLength 2 and maxLength 5, and "{3}" gives both 3. An empty
                    // number such as "{,5}" fails Integer.valueOf and is rethrown as
                    // IllegalArgumentException, and a missing '}' throws too.
                    case '{': {
                        type = 2;
                        boolean open = true;
                        String min = null;
                        String digits = "";
                        while (open) {
                            char next;
                            if ((next = this.nextChar()) == '}') {
                                open = false;
                                continue;
                            }
                            if (next == ',') {
                                min = digits;
                                digits = "";
                                continue;
                            }
                            if (next == '\n') {
                                throw new IllegalArgumentException("Lex } not found! [" + this.pattern + "](" + this.position + ")");
                            }
                            digits = digits + next;
                        }

                        try {
                            maxLength = Integer.valueOf(digits);
                            if (min == null) {
                                minLength = maxLength;
                                // Leaving the switch here skips type = 3, so a counted part stays
                                // type 2.
                                break token;
                            }
                            minLength = Integer.valueOf(min);
                            break token;
                        } catch (NumberFormatException e) {
                            throw new IllegalArgumentException("[" + this.pattern + "](" + this.position + ")\n" + e.toString());
                        }
                    }
                    default:
                        throw new IllegalArgumentException("[" + this.pattern + "](" + this.position + ") char = " + quantifier);
                }

                type = 3;
                break;
            }
            default: {
                // Copies characters up to a backslash or the end of the pattern. position stays on
                // the last copied character, so the next nextChar returns the backslash. "(\d{3})"
                // yields the literal "(" first.
                type = 1;
                constraints = 65535;
                StringBuffer buffer;
                (buffer = new StringBuffer(2)).append(c);

                for(int i = this.position + 1; i != this.maxLength - 1; ++i) {
                    char ch;
                    try {
                        ch = this.pattern.charAt(i);
                    } catch (Exception ex) {
                        break;
                    }

                    if (ch == '\\' || ch == '\n') {
                        break;
                    }

                    buffer.append(ch);
                    this.position = i;
                }

                maxLength = buffer.length();
                minLength = maxLength;
                literal = buffer.toString();
                break;
            }
        }

        EditableText part;
        // Literal parts carry only their text; typed parts get capacity, minimum check length,
        // constraints and the required flag.
        if (literal != null) {
            part = new EditableText(literal);
        } else {
            part = new EditableText((byte)type, maxLength);
            part.setCheckLength(minLength);
            part.constraints = constraints;
            part.required = plus;
        }

        return part;
    }

    /**
     * At the end position is not advanced, so every later call also returns '\n'.
     */
    private char nextChar() {
        char c;
        if (this.position + 1 < this.sourceLength) {
            c = this.pattern.charAt(++this.position);
        } else {
            c = '\n';
        }

        return c;
    }

    /**
     * backCommand is set before event 3 because onComponentEvent picks the editor from
     * getBackCommand. Mode 0 prefers the number command over INSERT_SYMBOL, and modes 2 and 3 skip
     * the command check. A selectable form returns true even when nothing matched.
     */
    protected final boolean onFire() {
        if (!this.selectable) {
            return false;
        } else {
            if (this.mode == 1) {
                if (super.commands.contains(TextInputScreen.ENTER_AMOUNT)) {
                    this.backCommand = TextInputScreen.ENTER_AMOUNT;
                    this.notifyListeners((short)3);
                    return true;
                }
            } else if (this.mode == 0) {
                if (super.commands.contains(enterNumberCommand)) {
                    this.backCommand = enterNumberCommand;
                    this.notifyListeners((short)3);
                    return true;
                }

                if (super.commands.contains(TextInputScreen.INSERT_SYMBOL)) {
                    this.backCommand = TextInputScreen.INSERT_SYMBOL;
                    this.notifyListeners((short)3);
                    return true;
                }
            } else {
                if (this.mode == 3) {
                    this.backCommand = enterNumberCommand;
                    this.notifyListeners((short)3);
                    return true;
                }

                if (this.mode == 2) {
                    this.backCommand = selectDateCommand;
                    this.notifyListeners((short)3);
                    return true;
                }
            }

            return true;
        }
    }
}
