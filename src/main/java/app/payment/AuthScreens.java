/*
 * Runs the app's sign-in flow and most of its screens, and hands each server answer to the screen
 * it belongs to. start() queues the loading tasks on a TaskRunner; when they finish, run() starts
 * an idle timer and picks the first screen from the account's mode. Each screen is a ChoiceList
 * whose state is one of the numeric ids below. Every command on such a screen returns through
 * onComponentEvent, which switches on that id and calls the method that built the screen, this
 * time with the screen, to read its fields and act. Answers arrive in handleResponse, keyed by
 * command name; it moves the sign-in mode forward or rebuilds a list screen, while rejections,
 * faults and error codes go straight to the handler kept in listener. setTask and complete put a
 * wait screen around each request, and several fields carry a choice or a message from one call to
 * a later one.
 */
package app.payment;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import app.bank.BankEntry;
import app.cards.CardOperation;
import app.cards.CardPayment;
import app.config.AirlineRegistry;
import app.rates.CrossRates;
import app.receipt.Recipient;
import app.receipt.RecipientList;
import app.rennora.RennoraProvider;
import app.tariff.Money;
import qiwi.QiwiMidlet;
import qiwi.card.CardActivate;
import qiwi.card.CardItem;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.DatePicker;
import ui.FormItem;
import ui.MenuScreen;
import ui.PaymentInputForm;
import ui.ProgressBar;
import ui.TextInputScreen;
import util.AppUtils;

/**
 * The main controller: the start-up, the sign-in screens, the main menu and the screens
 * that open from it; the commands and images the other screens share.
 * A screen method called with a null screen shows the screen; called with the screen and
 * a command it carries the command out.
 */
public final class AuthScreens implements ResponseHandler, ComponentListener, ProgressListener, Runnable {
    /**
     * Set by the constructor, so it holds the most recently constructed controller; static so that
     * other classes can reach the controller without a reference.
     */
    public static AuthScreens instance;
    /**
     * The midlet; notifyDestroyed is called on it for either exit command and for the menu's last
     * entry.
     */
    public static QiwiMidlet app;

    /**
     * Handlers compare commands by reference, never by label, so commands that share a label and a
     * priority (nextCommand and nextItemCommand, payCommand and payConfirmCommand) still lead to
     * different actions. Every command here has a priority below 50, so onComponentEvent passes
     * all of them on.
     */
    public static final Command nextCommand = new Command("Далее", Command.OK, 10);
    public static final Command nextItemCommand = new Command("Далее", Command.ITEM, 10);
    public static final Command yesCommand = new Command("Да", Command.OK, 10);
    public static final Command noCommand = new Command("Нет", Command.CANCEL, 1);
    public static final Command payCommand = new Command("Оплатить", Command.OK, 10);
    /**
     * Same label, type and priority as payCommand; code that tests for one of the two by reference
     * will not match the other.
     */
    public static final Command payConfirmCommand = new Command("Оплатить", Command.OK, 10);
    public static final Command saveCommand = new Command("Сохранить", Command.SCREEN, 11);
    public static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    public static final Command closeCommand = new Command("Закрыть", Command.CANCEL, 1);
    public static final Command confirmCommand = new Command("Подтвердить", Command.OK, 10);
    public static final Command dialogExitCommand = new Command("Выход", Command.EXIT, 9);
    public static final Command searchProviderCommand = new Command("Поиск", Command.SCREEN, 11);
    /**
     * One object with three meanings, told apart by the screen it comes from: on the code screen
     * it goes back a step, in the wrong-password dialog it reopens sign-in, and on a payment's
     * details (data set to a PaymentItem) it repeats the payment.
     */
    private static final Command retryCommand = new Command("Повторить", Command.OK, 10);
    private static final Command restoreCommand = new Command("Восстановить", Command.SCREEN, 11);
    private static final Command deleteCommand = new Command("Удалить", Command.SCREEN, 12);
    private static final Command refreshCommand = new Command("Обновить", Command.SCREEN, 13);
    private static final Command newBillCommand = new Command("Выставить счет", Command.SCREEN, 12);
    private static final Command rejectCommand = new Command("Отклонить", Command.SCREEN, 11);
    private static final Command historyCommand = new Command("История", Command.SCREEN, 11);
    private static final Command smsCommand = new Command("Выслать SMS", Command.SCREEN, 12);
    private static final Command blockCommand = new Command("Заблокировать", Command.SCREEN, 13);
    private static final Command recreateCommand = new Command("Перевыпустить", Command.SCREEN, 14);
    private static final Command createCardCommand = new Command("Выпустить карту", Command.SCREEN, 11);
    private static final Command renameCommand = new Command("Переименовать", Command.SCREEN, 12);
    private static final Command activateCommand = new Command("Активировать", Command.SCREEN, 14);

    /**
     * Filled by the constructor from jar resources; each one is null when its resource cannot be
     * read, so screens that use these icons must accept a null image.
     */
    public static Image provImage;
    public static Image folderImage;
    public static Image logoIcon;
    public static Image cardIcon;
    public static Image dotRedImage;
    public static Image dotGreenImage;
    public static Image favoriteImage;
    public static Image alertImage;

    // screen ids
    private static final int MENU = 10;
    /**
     * Each id becomes a screen's ChoiceList state, and onComponentEvent switches on it. The ids
     * must differ from one another and from the dialog ids, or a command would reach the wrong
     * handler.
     */
    private static final int PHONE = 20;
    private static final int PASSWORD = 21;
    private static final int CODE = 22;
    private static final int LOCK = 25;
    private static final int PIN = 26;
    private static final int PROVIDERS = 40;
    private static final int SEARCH = 41;
    private static final int FAVORITES = 50;
    private static final int REPORTS = 60;
    private static final int REPORT_LIST = 61;
    private static final int BILLS = 70;
    private static final int NEW_BILL = 71;
    private static final int FEEDBACK = 80;
    static final int RECOVERY = 88;
    /**
     * The wait screen built by setTask; its only command goes to task.refresh.
     */
    private static final int WAIT = 90;
    private static final int RECEIPT = 95;
    private static final int RECEIPT_LIST = 96;
    static final int NEW_PASSWORD = 101;
    static final int CARDS = 511;
    static final int QVC = 512;
    static final int HISTORY = 513;
    static final int VVC_LIST = 514;
    static final int VVC = 515;
    static final int QVP_LIST = 516;
    static final int QVP = 517;
    static final int RECREATE = 518;
    private static final int RENAME = 519;
    // dialog ids
    private static final int WRONG_PASSWORD = 1004;
    /**
     * The bill dialog keeps the chosen bill in its data, and onDialog reads the bill from there.
     */
    private static final int BILL_ACTION = 1005;
    /**
     * onDialog treats this id and -1 in the same way: the provider catalogue is read again.
     */
    private static final int CATALOGUE_UPDATE = 2000;

    // main menu entries (the bills entry is 40: CreateFreeCardHandler marks it)
    private static final String[] MENU_NAMES = { "Оплата услуг", "Поиск", "Избранное", "Отчеты", "Счета", "Карты",
            "Баланс", "Сменить пароль", "ПИН-код", "Обратная связь", "Позвонить в поддержку", "Выход" };
    /**
     * Parallel to MENU_NAMES: entry i gets MENU_IDS[i] as its tagIndex, and onMenu switches on
     * that tag. For example "Счета" is at index 4 and gets 40, which asks for the month's bills;
     * "Выход" gets 42, which has no case and so falls to the default, ending the app. The build
     * loop runs to MENU_NAMES.length, so MENU_IDS must be at least as long.
     */
    private static final int[] MENU_IDS = { 31, 32, 33, 34, 40, 35, 36, 37, 38, 39, 41, 42 };

    /** The main menu. */
    public ChoiceList menu;
    /** The Visa virtual card chosen in the card list. */
    public CardInfo visaCard;
    public String cardNumber;
    public String otherCardNumber;
    /** Handles the card and payment commands (a PaymentCommandHandler). */
    public ResponseHandler listener;
    /**
     * A CreateFreeCardHandler; the free-card command of the virtual card screen is sent with it,
     * and getSessionListener hands it to other classes.
     */
    private final ResponseHandler sessionListener;
    /** The provider found for the number typed on the search screen. */
    private Provider pendingProvider;
    /**
     * The account typed on the search screen. openPayment puts it into the payment only for the
     * provider that is still pendingProvider, and clears it after that; the field-fetch path
     * returns before the clearing, so the account survives until the fields arrive.
     */
    private String pendingAccount;
    /** The favourite being paid while its card type is asked. */
    private static PaymentItem pendingFavorite;
    /**
     * Reports and bills each have their own request object, so each list keeps its own results;
     * showReportList and showBills read these objects after the answer arrives.
     */
    private final CardTransferRequest reports = new CardTransferRequest((byte) 0);
    private final CardTransferRequest bills = new CardTransferRequest((byte) 0);
    /**
     * The card whose payments were last asked for; showCardHistory reads its paymentList, and
     * shows "no payments" while it is null.
     */
    private CardOperation historyCard;
    /** The virtual cards were asked and showCardDetails is to show them. */
    private boolean cardsAsked;
    /** The result of a plastic card command, shown over the plastic cards once they are loaded again. */
    private String cardMessage;
    /**
     * The remittance payment kept between the three steps of showAnelikReceipt; the last step is
     * called with a null item and uses this one.
     */
    private PaymentItem receiptItem;
    /** The result of a bill command, shown over the bills once they are loaded again. */
    private String billMessage;

    // the wait screen of a running request
    private ChoiceList waitScreen;
    /**
     * The status line of the current wait screen; setBusy and showMessage write to it, and they do
     * nothing while it is null.
     */
    private FormItem waitStatus;
    /**
     * The running request; the wait screen's cancel command calls its refresh, and complete sets
     * it back to null.
     */
    private Refreshable task;

    /**
     * Registers this object as instance, creates the two response handlers with a reference to it,
     * and loads the shared icons.
     */
    public AuthScreens() {
        instance = this;
        this.listener = new PaymentCommandHandler(this);
        this.sessionListener = new CreateFreeCardHandler(this);
        provImage = loadImage("/prov.png");
        folderImage = loadImage("/folder.png");
        logoIcon = loadImage("/logo.png");
        cardIcon = loadImage("/card.png");
        dotRedImage = loadImage("/dotRed.png");
        dotGreenImage = loadImage("/dotGreen.png");
        favoriteImage = loadImage("/favorite.png");
        alertImage = loadImage("/alert.png");
    }

    /**
     * A resource that cannot be read gives a null image instead of an IOException, so one missing
     * icon does not stop start-up.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads the settings, the account, the provider catalogue, the error codes, the
     * favourites, the banks and the Rennora provider; then shows the first screen.
     */
    public final void start(SizedProgressListener splash) {
        // The runner is given this object, and its run() is what follows once every queued task is
        // done; the tasks are added in the order listed.
        TaskRunner runner = new TaskRunner(this);
        runner.addTask(AppConfig.getInstance());
        runner.addTask(Account.getInstance());
        // NO_PROVIDER stands for the top of the catalogue; openGroup uses the same constant for
        // the menu's payment entry.
        runner.addTask(new ProviderLoadTask(ProviderRepository.NO_PROVIDER));
        runner.addTask(ApiRequest.createErrorCodeLoader());
        runner.addTask(CardTransferRequest.getInstance());
        runner.addTask(BankEntry.refreshOptions());
        runner.addTask(RennoraProvider.refreshOptions());
        // Wraps a static call that is not itself a task, so that it runs in the same queue after
        // the others; it ignores the progress listener it is given.
        runner.addTask(new Task() {
            public void execute(ProgressListener l) {
                AirlineRegistry.refreshOptions();
            }
        });
        // Progress of the queued tasks is reported to the splash screen.
        runner.start(splash);
    }

    /** The start-up tasks are done: the first screen for the account's state. */
    public final void run() {
        // The idle check first runs 10000 ms after start-up and then every 10000 ms, on the
        // Timer's own thread.
        new Timer().schedule(new IdleCheckTask((byte) 0), 10000L, 10000L);
        firstScreen();
    }

    private void firstScreen() {
        // Called before each fresh start of the flow, both here and when the code screen's retry
        // goes back a step.
        ChoiceList.reset();
        // The account's mode records how far sign-in has got, as this class sets it: 0 or any
        // unlisted value asks for the phone number; 2 means the phone was sent at sign-up, and
        // since it has no case a restart asks for the phone again; 1 means the password was sent;
        // 4 and 6 wait for the SMS code (6 also asks for a new password); 5 means signed in; 7
        // means a password restore is under way.
        switch (Account.getInstance().getMode()) {
            case 1:
                passwordEntry(null, null);
                break;
            case 4:
            case 6:
                accessCodeEntry(null, null);
                break;
            case 5:
                // A token kept under a PIN opens the lock screen first; unlock then shows the menu
                // and schedules the status refresh.
                if (Account.getInstance().isTokenEncrypted()) {
                    showLockScreen(this);
                } else {
                    showMenu();
                    // The status refresh runs once, 500 ms after the menu is shown; the same pair
                    // of calls follows each successful sign-in.
                    new Timer().schedule(new StatusRefreshTask(this), 500L);
                }
                break;
            // The password screen is shown first and the recovery code screen over it, so the code
            // screen's back command leads to sign-in.
            case 7:
                passwordEntry(null, null);
                recoverySmsCode(null);
                break;
            default:
                phoneEntry(null);
        }
    }

    /**
     * Every screen built here sends its commands to onComponentEvent. back is added as a plain
     * command and action becomes the default command; either may be null, as on the wait screen
     * (no back) and on screens that set their default command later.
     */
    private ChoiceList newScreen(int id, String title, Command back, Command action) {
        ChoiceList form = new ChoiceList(id, title);
        if (back != null) {
            form.commandBar.addCommand(back);
        }
        if (action != null) {
            form.commandBar.setDefaultCommand(action);
        }
        form.commandBar.setListener(this);
        return form;
    }

    /**
     * Adds two items, a caption and then the field, so the fields of a form built only with
     * addField sit at the odd indexes 1, 3, 5 and so on. For example the feedback form has the
     * e-mail at 1 and the message at 3, which is where textOf reads them. masked shows each
     * character as '*'.
     */
    private static TextInputScreen addField(ChoiceList form, String caption, String text,
            int constraints, boolean masked) {
        form.addText(caption);
        TextInputScreen field = new TextInputScreen(64, constraints);
        field.setText(text);
        if (masked) {
            field.maskChar = '*';
        }
        form.add(field);
        return field;
    }

    /**
     * Trims the field's text and turns null into "", so a field holding only spaces counts as
     * empty. The cast throws if the index is not a TextInputScreen, so the indexes must match the
     * layout built by addField.
     */
    private static String textOf(ChoiceList form, int index) {
        String text = ((TextInputScreen) form.getItem(index)).getText();
        return text == null ? "" : text.trim();
    }

    private static void error(String text) {
        ChoiceList.showAlert("Ошибка", AlertType.ERROR, text);
    }

    /** Sign-up: the phone number; an SMS code is asked for it. */
    private void phoneEntry(ChoiceList from) {
        // Called with null to build the screen and with the screen to read it; every screen method
        // below works the same way.
        if (from == null) {
            ChoiceList form = newScreen(PHONE, "Регистрация", MenuScreen.exitCommand, nextCommand);
            form.addText("Номер мобильного телефона:");
            PaymentInputForm phone = PaymentInputForm.createPlusNumberForm();
            phone.distributeInput(Account.getInstance().getPhone());
            form.add(phone);
            form.addText("На этот номер придет SMS с кодом подтверждения.");
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
            return;
        }
        // Item 0 is the caption and item 1 the phone form; a number shorter than 10 characters
        // stays on the screen with an error.
        String phone = ((PaymentInputForm) from.getItem(1)).joinFieldText();
        if (phone.length() < 10) {
            error("Введите номер телефона полностью");
            return;
        }
        Account account = Account.getInstance();
        // The mode is set to 2 and saved before the token is asked for; the answer arrives as
        // "oauth-token" in handleResponse and moves the account to mode 6.
        account.login(phone);
        account.setMode(2);
        account.getStore().save();
        account.requestOauthToken(this);
    }

    /** Sign-in by phone number and password. */
    public final void passwordEntry(ChoiceList from, Command command) {
        if (from == null) {
            ChoiceList form = newScreen(PASSWORD, "Вход", MenuScreen.exitCommand, nextCommand);
            form.addText("Номер телефона:");
            PaymentInputForm phone = PaymentInputForm.createPlusNumberForm();
            phone.distributeInput(Account.getInstance().getPhone());
            form.add(phone);
            // With caption 0 and phone 1, the password field is item 3, which is where textOf
            // reads it below.
            addField(form, "Пароль:", "", 65535, true);
            form.add(FormItem.createFromCommand(nextCommand));
            form.commandBar.addCommand(restoreCommand);
            ChoiceList.show(form);
            return;
        }
        String phone = ((PaymentInputForm) from.getItem(1)).joinFieldText();
        String password = textOf(from, 3);
        Account account = Account.getInstance();
        // && binds tighter than ||, so the check is phone < 10 || (empty password && not restore).
        // A restore therefore needs only the phone number: 10 digits with an empty password passes
        // when the command is restoreCommand.
        if (phone.length() < 10 || password.length() == 0 && command != restoreCommand) {
            error("Введите номер телефона и пароль");
            return;
        }
        // login is called only when the number has changed, so signing in again with the same
        // phone does not call it.
        if (!phone.equals(account.getPhone())) {
            account.login(phone);
        }
        if (command == restoreCommand) {
            newPassword(null, true);
            return;
        }
        // Mode 1 tells handleResponse what to do with the answer: a refusal opens the
        // wrong-password dialog, and success sets mode 4 and asks for the SMS code.
        account.setPassword(password);
        account.setMode(1);
        account.resendOauthCode(this);
    }

    /** The confirmation code sent by SMS; at sign-up (mode 6) also the password of the new wallet. */
    public final void accessCodeEntry(ChoiceList from, Command command) {
        if (from == null) {
            ChoiceList form = newScreen(CODE, "Код подтверждения", MenuScreen.exitCommand, nextCommand);
            // The code field is item 1; in mode 6 the new password follows as item 3, and it is
            // read only in that mode.
            addField(form, "На номер +" + Account.getInstance().getPhone() + " отправлено SMS с кодом. Код:", "", 1,
                    false);
            if (Account.getInstance().getMode() == 6) {
                addField(form, "Придумайте пароль (не меньше 4 знаков):", "", 65535, true);
            }
            form.add(FormItem.createFromCommand(nextCommand));
            form.commandBar.addCommand(retryCommand);
            ChoiceList.show(form);
            return;
        }
        Account account = Account.getInstance();
        if (command == retryCommand) {
            // back to the step that asked the code: the password (4) or the phone number (6)
            ChoiceList.reset();
            // Goes back to the step that led here: mode 4 becomes 1 (the password screen), and any
            // other mode becomes 0, which firstScreen handles through its default case (the phone
            // screen).
            account.setMode(account.getMode() == 4 ? 1 : 0);
            firstScreen();
            return;
        }
        String code = textOf(from, 1);
        if (code.length() == 0) {
            error("Введите код из SMS");
            return;
        }
        // At sign-up the password must have at least 4 characters; the check happens before
        // anything is sent, so a short password keeps the screen open with an error.
        if (account.getMode() == 6) {
            String password = textOf(from, 3);
            if (password.length() < 4) {
                error("Пароль - не меньше 4 знаков");
                return;
            }
            account.setPassword(password);
        }
        // With the mode at 4 or 6, a successful answer falls to handleResponse's last branch,
        // which sets mode 5 and shows the menu.
        account.verificationCode = code;
        account.resendOauthCode(this);
    }

    /** The code of the SMS sent to restore the password. */
    public final void recoverySmsCode(ChoiceList from) {
        if (from == null) {
            ChoiceList form = newScreen(RECOVERY, "Восстановление пароля", MenuScreen.goBackCommand, nextCommand);
            addField(form, "Код из SMS:", "", 1, false);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
            return;
        }
        // A new PasswordChangedListener is made for each try; an empty code keeps the screen open
        // with an error.
        String code = textOf(from, 1);
        if (code.length() == 0) {
            error("Введите код из SMS");
            return;
        }
        // the code screen stays for another try: PasswordChangedListener closes it (88) and the new password's (101)
        Account.getInstance().resendRestoreSms(new PasswordChangedListener(), code);
    }

    /** A new password: for the change (with the old one) or for the restore by SMS. */
    private void newPassword(ChoiceList from, boolean restore) {
        if (from == null) {
            ChoiceList form = newScreen(NEW_PASSWORD, restore ? "Восстановление пароля" : "Смена пароля",
                    MenuScreen.goBackCommand, saveCommand);
            // The flag is kept on the form because onComponentEvent always calls this method with
            // restore false; once the form exists the branch is chosen by data, not by the
            // parameter. It is compared by reference, which works because data holds exactly
            // Boolean.TRUE or Boolean.FALSE.
            form.data = restore ? Boolean.TRUE : Boolean.FALSE;
            if (!restore) {
                addField(form, "Старый пароль:", "", 65535, true);
            }
            // On the restore form the new password is item 1; on the change form the old password
            // is item 1 and the new one is item 3. The strength gauge and its label follow the
            // field.
            TextInputScreen field = addField(form, "Новый пароль:", "", 65535, true);
            ProgressBar gauge = new ProgressBar(100);
            FormItem status = new FormItem("Сложность пароля -");
            // The listener updates the gauge and its label as the new password is typed.
            field.addListener(new PasswordStrengthListener(field, gauge, status));
            form.add(gauge);
            form.add(status);
            form.add(FormItem.createFromCommand(saveCommand));
            ChoiceList.show(form);
            return;
        }
        // A restore sends only the new password, through restorePasswordWithSms.
        if (from.data == Boolean.TRUE) {
            String password = textOf(from, 1);
            if (password.length() == 0) {
                error("Введите новый пароль");
                return;
            }
            Account.getInstance().restorePasswordWithSms(new SmsSentHandler(this), password);
            return;
        }
        String old = textOf(from, 1);
        String password = textOf(from, 3);
        if (old.length() == 0 || password.length() == 0) {
            error("Введите старый и новый пароли");
            return;
        }
        // A change needs both the old and the new password, and both must be non-empty.
        Account.getInstance().changePassword(old, password, false, new PasswordChangedListener());
    }

    /** The password was not accepted: try again or restore it. */
    public final void wrongPasswordNotice(ChoiceList from, Command command) {
        if (from == null) {
            // The dialog's commands return through onComponentEvent. The dialog is not the current
            // screen, so they go to onDialog, which calls this method again with the dialog.
            ChoiceList.showDialog(WRONG_PASSWORD, "Acme Purse", AlertType.ERROR,
                    "Неверный пароль или сессия устарела. Войдите снова.", new Command[] { retryCommand,
                            restoreCommand }, this);
            return;
        }
        // Both commands go back to a fresh sign-in screen; a restore then puts the new-password
        // screen over it, so going back from there leads to sign-in.
        ChoiceList.reset();
        passwordEntry(null, null);
        if (command == restoreCommand) {
            newPassword(null, true);
        }
    }

    /**
     * The PIN lock: shown at start-up and after a minute without input when the token is
     * kept under a PIN.
     */
    static void showLockScreen(AuthScreens owner) {
        // The PIN field is item 1, which is what unlock reads.
        ChoiceList form = owner.newScreen(LOCK, "ПИН-код", MenuScreen.exitCommand, nextCommand);
        addField(form, "Введите ПИН-код:", "", 1, true);
        form.add(FormItem.createFromCommand(nextCommand));
        ChoiceList.show(form);
    }

    private void unlock(ChoiceList from) {
        if (!Account.getInstance().verifyPasswordKey(textOf(from, 1))) {
            error("Неверный ПИН-код");
            return;
        }
        // A lock shown at start-up has no menu under it, so the menu is shown along with the
        // status refresh, as after sign-in. A lock shown over a running session is only removed,
        // which brings back the screen under it.
        if (this.menu == null || ChoiceList.findScreen(MENU) == null) {
            showMenu();
            new Timer().schedule(new StatusRefreshTask(this), 500L);
        } else {
            ChoiceList.removeScreen(from);
        }
    }

    /**
     * The PIN must have at least 4 characters; it is saved to the store before the PIN screen is
     * removed.
     */
    private void setPin(ChoiceList from) {
        String pin = textOf(from, 1);
        if (pin.length() < 4) {
            error("ПИН-код - не меньше 4 цифр");
            return;
        }
        Account.getInstance().setPasswordKey(pin);
        Account.getInstance().getStore().save();
        ChoiceList.removeScreen(from);
        ChoiceList.showAlert("Acme Purse", AlertType.INFO, "ПИН-код установлен");
    }

    /**
     * The menu is built once and reused; reset followed by show leaves the menu as the first
     * screen again.
     */
    private void showMenu() {
        if (this.menu == null) {
            this.menu = newScreen(MENU, "Acme Purse", MenuScreen.exitCommand, MenuScreen.selectCommand);
            for (int i = 0; i < MENU_NAMES.length; i++) {
                this.menu.add(FormItem.createWithIconAndId(MENU_NAMES[i], MenuScreen.pointIcon, MENU_IDS[i]));
            }
        }
        ChoiceList.reset();
        ChoiceList.show(this.menu);
    }

    /**
     * The cases follow MENU_IDS and not the order of the entries: 40 (bills) sits between 34 and
     * 35.
     */
    private void onMenu(int id) {
        switch (id) {
            case 31:
                openGroup(ProviderRepository.NO_PROVIDER);
                break;
            case 32:
                showSearch();
                break;
            case 33:
                showFavorites();
                break;
            case 34:
                showPaymentReports(null, null);
                break;
            case 40:
                // The answer "month-list-bill" builds the bills screen.
                this.bills.requestMonthBills(this);
                break;
            case 35:
                showCards(null, null);
                break;
            case 36:
                // The balance is asked on the Timer's thread straight away (delay 0), not on the
                // thread that handled the command.
                new Timer().schedule(new BalanceRefreshTask(this), 0L);
                break;
            case 37:
                newPassword(null, false);
                break;
            case 38:
                // The PIN screen is built here; its save command comes back with state PIN and
                // goes to setPin.
                ChoiceList form = newScreen(PIN, "ПИН-код", MenuScreen.goBackCommand, saveCommand);
                addField(form, "ПИН-код для входа (не меньше 4 цифр):", "", 1, true);
                form.add(FormItem.createFromCommand(saveCommand));
                ChoiceList.show(form);
                break;
            case 39:
                feedback(null);
                break;
            case 41:
                // The dialog's commands go to the listener given here, not to this class; which
                // listener is used depends on whether the phone number starts with "7". Dialog id
                // 0 has no case in onDialog.
                ChoiceList.showDialog(0, "Acme Purse", AlertType.CONFIRMATION, "Позвонить в службу поддержки?",
                        new Command[] { yesCommand, noCommand }, Account.getInstance().getPhone().startsWith("7")
                                ? (ComponentListener) new SupportCallListener() : new SupportCallAltListener());
                break;
            default:
                // Covers 42 ("Выход") and any id not listed.
                app.notifyDestroyed();
        }
    }

    private void openGroup(Provider group) {
        // The ProviderListLoader is the runner's target, so it takes over once the group's
        // catalogue task has run.
        TaskRunner runner = new TaskRunner(new ProviderListLoader(this, group));
        runner.addTask(new ProviderLoadTask(group));
        runner.start(null);
    }

    private void openProvider(Provider provider) {
        // A group opens as a further list; any other provider opens its payment.
        if (provider.isGroup) {
            openGroup(provider);
        } else {
            openPayment(this, provider);
        }
    }

    /** Opens the payment of a provider, asking for its fields first when they are not known. */
    static void openPayment(AuthScreens owner, Provider provider) {
        // Providers whose fields are not known yet have them fetched first, and the
        // ProvidersResponseHandler gets the answer.
        if (provider.getFieldList() == null) {
            provider.fetchFields(new ProvidersResponseHandler(owner, provider));
            return;
        }
        PaymentItem item = new PaymentItem(provider);
        // The account from the search screen is put in only when this provider is still the one
        // that search found, so an account typed for one provider does not appear in another
        // provider's payment.
        if (provider == owner.pendingProvider && owner.pendingAccount != null) {
            item.getAccountInfo().setAccountText(owner.pendingAccount);
        }
        owner.pendingAccount = null;
        // Provider 1895 takes the remittance receipt steps instead of the payment form.
        if (provider.providerId == 1895) {
            owner.showAnelikReceipt(null, null, item);
        } else {
            PaymentForm.start(item);
        }
    }

    /**
     * Returns its argument, so the call can be used inside an expression.
     */
    static Provider setPendingProvider(AuthScreens owner, Provider provider) {
        owner.pendingProvider = provider;
        return provider;
    }

    static Provider getPendingProvider(AuthScreens owner) {
        return owner.pendingProvider;
    }

    /** Search by a phone number (its operator) and by a provider's name. */
    private void showSearch() {
        // Item layout: 0 caption, 1 phone form, 2 status line, 3 "next" button, 4 caption, 5 name
        // field; onSearch relies on items 1 and 3.
        ChoiceList form = newScreen(SEARCH, "Поиск", MenuScreen.goBackCommand, MenuScreen.selectCommand);
        form.commandBar.addCommand(nextCommand);
        form.addText("Номер телефона (10 цифр):");
        PaymentInputForm phone = new PaymentInputForm("(\\d{3})\\d{3}-\\d{2}-\\d{2}", 10);
        form.add(phone);
        FormItem status = new FormItem("");
        // The listener works on the phone form and the status line; onSearch reads the provider it
        // finds from pendingProvider.
        phone.addListener(new ProviderFetchListener(this, status, phone));
        form.add(status);
        form.add(FormItem.createFromCommand(nextCommand));
        form.addText("Название провайдера:");
        TextInputScreen name = new TextInputScreen("");
        form.add(name);
        // Cleared before the screen is shown, so a provider found on an earlier search is never
        // used for a new number.
        this.pendingProvider = null;
        ChoiceList.show(form);
        name.setSearchSource(ProviderRepository.newSearch());
    }

    private void onSearch(ChoiceList from, Command command) {
        Component selected = from.getSelectedItem();
        // Either the next command or the "next" button (item 3) pays the provider found for the
        // phone number; without one it shows an error.
        if (command == nextCommand || selected == from.getItem(3)) {
            if (this.pendingProvider == null) {
                error("Провайдер не определен");
                return;
            }
            this.pendingAccount = ((PaymentInputForm) from.getItem(1)).joinFieldText();
            openPayment(this, this.pendingProvider);
            return;
        }
        // Any other selected item that carries a Provider tag opens that provider.
        if (selected != null && selected.tag instanceof Provider) {
            openProvider((Provider) selected.tag);
        }
    }

    /**
     * Builds the list from the favourites already held; the answers "get-ab" and "del-ab-item"
     * both call this again to rebuild it.
     */
    private void showFavorites() {
        ChoiceList form = newScreen(FAVORITES, "Избранное", MenuScreen.goBackCommand, MenuScreen.selectCommand);
        form.commandBar.addCommand(deleteCommand);
        form.commandBar.addCommand(refreshCommand);
        CardTransferRequest favorites = CardTransferRequest.getInstance();
        for (int i = 0; i < favorites.size(); i++) {
            PaymentItem item = (PaymentItem) favorites.elementAt(i);
            FormItem entry = FormItem.createWithIcon(item.title + " (" + item.getAccountNumber() + ")",
                    favoriteImage);
            entry.tag = item;
            form.add(entry);
        }
        if (favorites.size() == 0) {
            form.addText("Нет избранных платежей. Выберите \"Обновить\", чтобы загрузить их с сервера.");
        }
        // The earlier favourites screen is removed before the new one is shown, so a refresh
        // replaces the list and does not pile up copies.
        ChoiceList.removeScreen(ChoiceList.findScreen(FAVORITES));
        ChoiceList.show(form);
    }

    private void onFavorites(ChoiceList from, Command command) {
        // Refresh needs no selection; every other command works on the selected favourite.
        if (command == refreshCommand) {
            CardTransferRequest.getInstance().requestFavorites(this);
            return;
        }
        Component selected = from.getSelectedItem();
        if (selected == null || !(selected.tag instanceof PaymentItem)) {
            return;
        }
        PaymentItem item = (PaymentItem) selected.tag;
        // Deleting asks first; the OperationStarter gets the dialog's answer.
        if (command == deleteCommand) {
            ChoiceList.showDialog(0, "Избранное", AlertType.CONFIRMATION, "Удалить платеж \"" + item.title + "\"?",
                    new Command[] { yesCommand, noCommand }, new OperationStarter(item));
        } else if (item.getWallet() != null) {
            item.getWallet().fetchFields(new OperationResponseHandler(this, item));
        }
    }

    /** Keeps the favourite being paid while its card type is asked (see handleResponse). */
    static PaymentItem setPendingFavorite(PaymentItem item) {
        // Static, so it lasts until the "get-card-type" answer, which opens the payment form for
        // this item.
        pendingFavorite = item;
        return item;
    }

    private void showPaymentReports(ChoiceList from, Command command) {
        if (from == null) {
            ChoiceList form = newScreen(REPORTS, "Отчеты", MenuScreen.goBackCommand, MenuScreen.selectCommand);
            // The periods get tags 0 to 3; tag 3 ("За период") uses the dates at items 5 and 7,
            // after the captions at 4 and 6.
            String[] periods = { "Сегодня", "Вчера", "Неделя", "За период" };
            for (int i = 0; i < periods.length; i++) {
                form.add(FormItem.createWithIconAndId(periods[i], MenuScreen.pointIcon, i));
            }
            form.addText("Период с:");
            form.add(PaymentInputForm.createToday());
            form.addText("по:");
            form.add(PaymentInputForm.createToday());
            ChoiceList.show(form);
            return;
        }
        Component selected = from.getSelectedItem();
        // Only the four period entries lead to a request; any other selection is ignored.
        if (selected == null || selected.tagIndex < 0 || selected.tagIndex > 3) {
            return;
        }
        if (selected.tagIndex == 3) {
            // Both dates are sent as dotted strings; the other tags are sent as they are and
            // select a fixed period.
            this.reports.requestCustomReport(((PaymentInputForm) from.getItem(5)).dateDottedString(),
                    ((PaymentInputForm) from.getItem(7)).dateDottedString(), this);
        } else {
            this.reports.requestReport(selected.tagIndex, this);
        }
    }

    /**
     * Rebuilt after each "get-payments-report" answer, and it replaces the earlier report screen.
     */
    private void showReportList() {
        ChoiceList form = newScreen(REPORT_LIST, "Отчет", MenuScreen.goBackCommand, MenuScreen.selectCommand);
        for (int i = 0; i < this.reports.size(); i++) {
            PaymentItem item = (PaymentItem) this.reports.elementAt(i);
            FormItem entry = FormItem.createWithIcon(item.description + " " + item.getAccountNumber() + " "
                    + item.amount, item.getIcon());
            entry.tag = item;
            form.add(entry);
        }
        if (this.reports.size() == 0) {
            form.addText("Платежей за период нет");
        }
        ChoiceList.removeScreen(ChoiceList.findScreen(REPORT_LIST));
        ChoiceList.show(form);
    }

    /** The details of a payment of a report; a payment to a known provider can be repeated. */
    public final void showTransactionDetails(ChoiceList dialog, PaymentItem item) {
        // Only a payment to a provider that is not a group can be repeated. data holds the
        // payment, so the retry command reaches the retry branch of onComponentEvent.
        PaymentDetails details = PaymentDetails.create(item);
        if (item.getWallet() != null && !item.getWallet().isGroup) {
            details.getScreen().data = item;
            details.getScreen().commandBar.addCommand(retryCommand);
            details.getScreen().commandBar.addListener(this);
        }
        // The report list stays under the details screen so that back returns to it; a dialog that
        // led here is removed.
        if (dialog != null && dialog.state != REPORT_LIST) {
            ChoiceList.removeScreen(dialog);
        }
        details.show();
    }

    /** Opens the payment form for a payment of a report with its account and amount. */
    public final void repeatPayment(ChoiceList from, PaymentItem item, Command command) {
        // The new payment takes the old one's provider, its label as the account text and its
        // amount.
        PaymentItem payment = new PaymentItem(item.getWallet());
        payment.getAccountInfo().setAccountText(item.label);
        payment.amount = item.amount;
        PaymentForm.start(payment);
    }

    /**
     * Rebuilt after each "month-list-bill" answer, and it replaces the earlier bills screen.
     */
    private void showBills() {
        ChoiceList form = newScreen(BILLS, "Счета", MenuScreen.goBackCommand, MenuScreen.selectCommand);
        form.commandBar.addCommand(newBillCommand);
        for (int i = 0; i < this.bills.size(); i++) {
            PaymentItem bill = (PaymentItem) this.bills.elementAt(i);
            FormItem entry = FormItem.createWithIcon(bill.description + " " + bill.amount
                    + (bill.extraData == null ? "" : " " + bill.extraData), bill.getIcon());
            entry.tag = bill;
            form.add(entry);
        }
        if (this.bills.size() == 0) {
            form.addText("Счетов нет");
        }
        ChoiceList.removeScreen(ChoiceList.findScreen(BILLS));
        ChoiceList.show(form);
        // A message left by a bill command is shown once, over the fresh list, and then cleared.
        if (this.billMessage != null) {
            ChoiceList.showAlert("Счета", AlertType.INFO, this.billMessage);
            this.billMessage = null;
        }
    }

    private void onBills(ChoiceList from, Command command) {
        if (command == newBillCommand) {
            // Item layout: 0 caption, 1 phone, 2 caption, 3 amount, 4 caption, 5 currency, 6
            // caption, 7 comment, 8 caption, 9 notify mode, 10 "next" button. newBill reads items
            // 1, 3, 7 and 9.
            ChoiceList form = newScreen(NEW_BILL, "Новый счет", MenuScreen.goBackCommand, nextCommand);
            form.addText("Номер телефона плательщика:");
            form.add(PaymentInputForm.createPlusNumberForm());
            form.addText("Сумма:");
            PaymentInputForm amount = PaymentInputForm.createAmountForm(643);
            // the caret after the 0, as PaymentForm.addAmounts leaves it: the first digit typed replaces the 0
            amount.setAmount(new Money(0L, 643));
            form.add(amount);
            // the currency of the bill: ProfileUpdateListener sets it on the amount (item 3)
            Vector currencies = new Vector();
            // Offers one currency for each of the account's balances, tagged with its code;
            // currency 643 is selected when it is in the list.
            for (int i = 0; i < Account.getInstance().balances.size(); i++) {
                int code = ((Money) Account.getInstance().balances.elementAt(i)).currency;
                currencies.addElement(FormItem.createWithData(Account.getInstance().getCurrencyName(code), new Integer(code)));
            }
            form.addText("Валюта:");
            DatePicker currency = new DatePicker("Валюта", currencies);
            currency.selectByTag(new Integer(643));
            currency.addListener(new ProfileUpdateListener());
            form.add(currency);
            addField(form, "Комментарий:", "", 65535, false);
            // how the payer is told: CardTransferRequest's notify modes 0 none, 1 ALARM_SMS, 2 ACCEPT_CALL
            Vector modes = new Vector();
            String[] names = { "Не уведомлять", "SMS", "Звонок" };
            for (int i = 0; i < names.length; i++) {
                modes.addElement(FormItem.createWithData(names[i], new Integer(i)));
            }
            form.addText("Уведомить плательщика:");
            DatePicker notify = new DatePicker("Уведомление", modes);
            // Tag 1 (SMS) is selected by default; newBill sends the selected tag as the notify
            // mode.
            notify.selectByTag(new Integer(1));
            form.add(notify);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
            return;
        }
        Component selected = from.getSelectedItem();
        if (selected != null && selected.tag instanceof PaymentItem) {
            // The bill goes into the dialog's data, because onDialog receives only the dialog and
            // the command.
            ChoiceList dialog = ChoiceList.showDialog(BILL_ACTION, "Счет", AlertType.CONFIRMATION,
                    ((PaymentItem) selected.tag).amount + ". Оплатить счет?", new Command[] { noCommand, payCommand,
                            rejectCommand }, this);
            dialog.data = selected.tag;
        }
    }

    /**
     * The bill's note holds the payer's phone number and extraData the comment. A phone number
     * under 10 characters or an empty amount keeps the form open; otherwise the form is removed,
     * and the "new-bill" answer reloads the list.
     */
    private void newBill(ChoiceList from) {
        PaymentItem bill = new PaymentItem(null);
        bill.note = ((PaymentInputForm) from.getItem(1)).joinFieldText();
        bill.amount = ((PaymentInputForm) from.getItem(3)).buildAmount();
        bill.extraData = textOf(from, 7);
        if (bill.note.length() < 10 || bill.amount.isEmpty()) {
            error("Введите номер телефона и сумму");
            return;
        }
        ChoiceList.removeScreen(from);
        this.bills.createBill(bill, ((Integer) ((DatePicker) from.getItem(9)).getSelectedTag()).intValue(), this);
    }

    private void feedback(ChoiceList from) {
        if (from == null) {
            ChoiceList form = newScreen(FEEDBACK, "Обратная связь", MenuScreen.goBackCommand, nextCommand);
            addField(form, "E-mail для ответа:", "", 65535, false);
            addField(form, "Сообщение:", "", 65535, false);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
            return;
        }
        // The message is required and the e-mail (item 1) is not; the form is removed before the
        // message is sent.
        String message = textOf(from, 3);
        if (message.length() == 0) {
            error("Введите сообщение");
            return;
        }
        ChoiceList.removeScreen(from);
        new FeedbackSender().send(Account.getInstance().getPhone(), textOf(from, 1), message, 0, this);
    }

    /** The card kinds: the virtual card, the plastic cards, the Visa virtual cards. */
    private void showCards(ChoiceList from, Command command) {
        // The three kinds are told apart by tagIndex 0, 1 and 2.
        if (from == null) {
            ChoiceList form = newScreen(CARDS, "Карты", MenuScreen.goBackCommand, MenuScreen.selectCommand);
            form.add(FormItem.createWithIconAndId("Виртуальная карта", cardIcon, 0));
            form.add(FormItem.createWithIconAndId("Пластиковые карты", cardIcon, 1));
            form.add(FormItem.createWithIconAndId("Visa Virtual", cardIcon, 2));
            ChoiceList.show(form);
            return;
        }
        Component selected = from.getSelectedItem();
        if (selected == null) {
            return;
        }
        switch (selected.tagIndex) {
            case 0:
                // Set before the virtual cards are loaded, so that showCardDetails knows they were
                // asked for. The answer goes to listener, not to this class.
                this.cardsAsked = true;
                virtualCards().loadCards(this.listener);
                break;
            case 1:
                // The answers "qvc-get-cards" and "vvc-get-cards" build the plastic and the third
                // kind of card list.
                qiwi.card.CardList.getPlasticCards().loadCards(this);
                break;
            case 2:
                CardList.getInstance().loadCards(this);
                break;
        }
    }

    /**
     * The virtual (qvc) card list, app.cards.CardList.getInstance() (the static field app hides
     * the package app in expressions; qiwi.card.CardList inherits the static getInstance).
     */
    private static app.cards.CardList virtualCards() {
        return qiwi.card.CardList.getInstance();
    }

    /** The virtual card was loaded: its currency rates, then the card. */
    public final void checkRatesAndShowCard() {
        // The card is shown once the rates have been handled; failures go to the
        // CurrencyLoadFailureHandler.
        CrossRates.getInstance().dispatch(new CurrencyLoadFailureHandler(this));
    }

    /** The active virtual card and its commands. */
    public final void showCardDetails(ChoiceList from, Command command) {
        CardOperation card = virtualCards().getActiveCard();
        // Shown before any cards were asked for: the cards are loaded first. The flag stops a
        // loop, because the second call, made after the load, shows the empty screen even when
        // there is still no card.
        if (from == null && card == null && !this.cardsAsked) {
            // shown before the cards were asked (a free card was just issued): ask them first
            this.cardsAsked = true;
            virtualCards().loadCards(this.listener);
            return;
        }
        if (from == null) {
            // Cleared once the screen is built, so the next time the card is opened it is asked
            // for again.
            this.cardsAsked = false;
            ChoiceList form = newScreen(QVC, "Виртуальная карта", MenuScreen.goBackCommand, null);
            // Without a card, the screen's only action is to issue a free card.
            if (card == null) {
                form.addText("У вас нет действующей виртуальной карты.");
                form.commandBar.setDefaultCommand(createCardCommand);
            } else {
                form.add(FormItem.createLabelValue("Номер", card.pan));
                form.add(FormItem.createLabelValue("Владелец", card.name));
                form.add(FormItem.createLabelValue("Срок действия", card.expiry));
                form.add(FormItem.createLabelValue("CVV", card.cvv));
                // Reads the rate for the pair 840 and 643 from CrossRates.
                form.add(FormItem.createLabelValue("Курс USD", String.valueOf(CrossRates.getRate(840, 643, true))));
                form.commandBar.setDefaultCommand(historyCommand);
                form.commandBar.addCommand(smsCommand);
                form.commandBar.addCommand(blockCommand);
                form.commandBar.addCommand(recreateCommand);
            }
            // Replaces an earlier card screen instead of stacking another one on top.
            ChoiceList.removeScreen(ChoiceList.findScreen(QVC));
            ChoiceList.show(form);
            return;
        }
        if (command == createCardCommand) {
            // The free-card answer goes to the CreateFreeCardHandler.
            virtualCards().submitCreateFree(this.sessionListener);
        } else if (command == historyCommand) {
            loadHistory(card);
        } else if (command == smsCommand) {
            ChoiceList.showDialog(0, "Виртуальная карта", AlertType.CONFIRMATION, "Выслать реквизиты карты в SMS?",
                    new Command[] { yesCommand, noCommand }, new CardInfoListener(this));
        } else if (command == blockCommand) {
            card.block(this.listener);
        } else if (command == recreateCommand) {
            // The form's fields are at 1 (first name), 3 (surname), 5 (document) and 7 (address),
            // and recreateCard reads them in that order. The document and the address start from
            // the card's own values.
            ChoiceList form = newScreen(RECREATE, "Перевыпуск карты", MenuScreen.goBackCommand, nextCommand);
            addField(form, "Имя:", "", 65535, false);
            addField(form, "Фамилия:", "", 65535, false);
            addField(form, "Номер документа:", card.docNumber, 65535, false);
            addField(form, "Адрес:", card.address, 65535, false);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
        }
    }

    private void recreateCard(ChoiceList from) {
        virtualCards().recreateCard(textOf(from, 1), textOf(from, 3), textOf(from, 5),
                textOf(from, 7), this.listener);
    }

    /**
     * Formats the date as day.month.year; Calendar.MONTH counts from 0, so 1 is added to give the
     * month as written.
     */
    private static String dateText(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return AppUtils.twoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "."
                + AppUtils.twoDigits(calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
    }

    /** Asks the payments of a card over the last 30 days (shown by showCardHistory). */
    private void loadHistory(CardOperation card) {
        this.historyCard = card;
        long now = System.currentTimeMillis();
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is more than an int can hold
        // (2,147,483,647). The 30L makes the whole product a long.
        card.loadPayments(dateText(new Date(now - 30L * 24 * 60 * 60 * 1000)), dateText(new Date(now)),
                this.listener);
    }

    /** The payments of the card whose history was asked. */
    public final void showCardHistory(ChoiceList from, Command command) {
        ChoiceList form = newScreen(HISTORY, "История платежей", MenuScreen.goBackCommand, null);
        // A missing card or payment list is shown the same way as an empty one.
        Vector payments = this.historyCard == null ? null : this.historyCard.paymentList;
        for (int i = 0; payments != null && i < payments.size(); i++) {
            CardPayment payment = (CardPayment) payments.elementAt(i);
            form.add(FormItem.createWithIcon(payment.date + " " + payment.amount + " " + payment.account
                    + (payment.comment == null ? "" : " " + payment.comment), payment.getIcon()));
        }
        if (payments == null || payments.size() == 0) {
            form.addText("Платежей нет");
        }
        ChoiceList.show(form);
    }

    private void showPlasticCards() {
        qiwi.card.CardList cards = qiwi.card.CardList.getPlasticCards();
        ChoiceList form = newScreen(QVP_LIST, "Пластиковые карты", MenuScreen.goBackCommand,
                MenuScreen.selectCommand);
        for (int i = 0; i < cards.size(); i++) {
            CardItem card = (CardItem) cards.elementAt(i);
            // A card with an alias shows the alias and then the number; a card without one shows
            // only the number. Status 0 gets the card icon, and any other status gets the red dot.
            FormItem entry = FormItem.createWithIcon(card.alias == null || card.alias.length() == 0 ? card.pan
                    : card.alias + " " + card.pan, card.status == 0 ? cardIcon : dotRedImage);
            entry.tag = card;
            form.add(entry);
        }
        if (cards.size() == 0) {
            form.addText("Пластиковых карт нет");
        }
        ChoiceList.removeScreen(ChoiceList.findScreen(QVP_LIST));
        ChoiceList.show(form);
        // A message from rename, activate or block is shown once, over the reloaded list.
        if (this.cardMessage != null) {
            ChoiceList.showAlert("Пластиковые карты", AlertType.INFO, this.cardMessage);
            this.cardMessage = null;
        }
    }

    private void onPlasticCard(ChoiceList from, Command command) {
        // One method serves both states: selecting in the list builds the card screen. Every other
        // command comes from a screen with state QVP, and both the card screen and the activation
        // form have that state.
        if (from.state == QVP_LIST) {
            Component selected = from.getSelectedItem();
            if (selected == null || !(selected.tag instanceof CardItem)) {
                return;
            }
            CardItem card = (CardItem) selected.tag;
            // Kept in a static field, because the rename form and the activation form work on this
            // card after the list screen has been left.
            qiwi.card.CardList.selectedPlasticCard = card;
            ChoiceList form = newScreen(QVP, "Карта", MenuScreen.goBackCommand, historyCommand);
            form.add(FormItem.createLabelValue("Номер", card.pan));
            form.add(FormItem.createLabelValue("Название", card.alias));
            form.add(FormItem.createLabelValue("Владелец", card.name));
            form.add(FormItem.createLabelValue("Срок действия", card.expiry));
            form.commandBar.addCommand(renameCommand);
            form.commandBar.addCommand(blockCommand);
            // Activation is offered only when the status is neither 0 nor 4.
            if (card.status != 0 && card.status != 4) {
                form.commandBar.addCommand(activateCommand);
            }
            ChoiceList.show(form);
            return;
        }
        CardItem card = qiwi.card.CardList.selectedPlasticCard;
        if (command == historyCommand) {
            loadHistory(card);
        } else if (command == renameCommand) {
            ChoiceList form = newScreen(RENAME, "Название карты", MenuScreen.goBackCommand, saveCommand);
            addField(form, "Название:", card.alias, 65535, false);
            form.add(FormItem.createFromCommand(saveCommand));
            ChoiceList.show(form);
        } else if (command == activateCommand) {
            // the number printed on the card that came
            ChoiceList form = newScreen(QVP, "Активация карты", MenuScreen.goBackCommand, nextCommand);
            addField(form, "Номер карты:", "", 1, false);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
        } else if (command == nextCommand) {
            // Reached from the activation form, where item 1 holds the typed card number.
            new CardActivate().submit(this, textOf(from, 1));
        } else if (command == blockCommand) {
            // The confirmation's answer goes to the LogoutListener.
            ChoiceList.showDialog(0, "Карта", AlertType.CONFIRMATION, "Закрыть карту " + card.pan + "?",
                    new Command[] { yesCommand, noCommand }, new LogoutListener(this));
        }
    }

    /**
     * Rebuilt after each "vvc-get-cards" answer, and it replaces the earlier list.
     */
    private void showVisaCards() {
        CardList cards = CardList.getInstance();
        ChoiceList form = newScreen(VVC_LIST, "Visa Virtual", MenuScreen.goBackCommand, MenuScreen.selectCommand);
        for (int i = 0; i < cards.size(); i++) {
            CardInfo card = (CardInfo) cards.elementAt(i);
            FormItem entry = FormItem.createWithIcon(card.getMaskedPan() + " " + card.getBalance(), cardIcon);
            entry.tag = card;
            form.add(entry);
        }
        if (cards.size() == 0) {
            form.addText("Карт Visa Virtual нет");
        }
        ChoiceList.removeScreen(ChoiceList.findScreen(VVC_LIST));
        ChoiceList.show(form);
    }

    private void onVisaCard(ChoiceList from, Command command) {
        if (from.state == VVC_LIST) {
            Component selected = from.getSelectedItem();
            if (selected == null || !(selected.tag instanceof CardInfo)) {
                return;
            }
            // Kept for the later history and SMS commands, which no longer have the list
            // selection.
            this.visaCard = (CardInfo) selected.tag;
            ChoiceList form = newScreen(VVC, "Visa Virtual", MenuScreen.goBackCommand, historyCommand);
            form.add(FormItem.createLabelValue("Номер", this.visaCard.getMaskedPan()));
            form.add(FormItem.createLabelValue("Срок действия", this.visaCard.getExpiryText()));
            form.add(FormItem.createLabelValue("Баланс", this.visaCard.getBalance()));
            form.commandBar.addCommand(smsCommand);
            ChoiceList.show(form);
            return;
        }
        if (command == historyCommand) {
            // The answer "vvc-get-payments" comes back as this command, and handleResponse hands
            // it to showVisaHistory.
            GetPaymentsCommand.getInstance(this.visaCard).send(this);
        } else if (command == smsCommand) {
            ChoiceList.showDialog(0, "Visa Virtual", AlertType.CONFIRMATION, "Выслать реквизиты карты в SMS?",
                    new Command[] { yesCommand, noCommand }, new FormRefreshListener(this));
        }
    }

    private void showVisaHistory(GetPaymentsCommand payments) {
        ChoiceList form = newScreen(HISTORY, "История платежей", MenuScreen.goBackCommand, null);
        for (int i = 0; i < payments.size(); i++) {
            Transaction txn = (Transaction) payments.elementAt(i);
            form.add(FormItem.createLabelValue(txn.getAuthDate() + " " + txn.getDestination(), txn.getSumRur() + " "
                    + txn.getComment()));
        }
        if (payments.size() == 0) {
            form.addText("Платежей нет");
        }
        ChoiceList.show(form);
    }

    /** Receiving a remittance (1895): the sender and the control number, then the recipient. */
    public final void showAnelikReceipt(ChoiceList from, Command command, PaymentItem item) {
        // Three steps: null from builds the sender form; the RECEIPT state sends the sender's
        // number and transfer PIN (items 1 and 3), whose "get-anelik-info" answer lists the
        // recipients; a selection in that list comes back here in the RECEIPT_LIST state.
        if (from == null) {
            this.receiptItem = item;
            ChoiceList form = newScreen(RECEIPT, "Получение перевода", MenuScreen.goBackCommand, nextCommand);
            addField(form, "Номер отправителя:", "", 65535, false);
            addField(form, "PIN перевода:", "", 65535, false);
            form.add(FormItem.createFromCommand(nextCommand));
            ChoiceList.show(form);
            return;
        }
        if (from.state == RECEIPT) {
            RecipientList.getInstance().request(this, textOf(from, 1), textOf(from, 3));
            return;
        }
        Component selected = from.getSelectedItem();
        if (selected == null || !(selected.tag instanceof Recipient)) {
            return;
        }
        Recipient recipient = (Recipient) selected.tag;
        // the receipt form reads the recipient from a favourite's fields or from the provider's
        AccountList[] lists = { this.receiptItem.getAccountInfo(), this.receiptItem.getWallet().getFields() };
        for (int i = 0; i < lists.length; i++) {
            lists[i].setAccountText(recipient.account);
            setField(lists[i], "to_name", recipient.toName);
            setField(lists[i], "to_name_f", recipient.toNameFirst);
            setField(lists[i], "to_addr", recipient.toAddr);
            setField(lists[i], "city", recipient.city);
            setField(lists[i], "country", recipient.country);
        }
        // The payment's reference is set to the recipient's bank before the form is shown.
        this.receiptItem.reference = recipient.bank;
        PaymentForm.show(this.receiptItem);
    }

    /**
     * Looks the field up by its type and changes only its displayed text; a type that is not found
     * is skipped.
     */
    private static void setField(AccountList fields, String type, String value) {
        AccountItem field = fields.findByType(type);
        if (field != null) {
            field.displayText = value;
        }
    }

    /**
     * Built from the "get-anelik-info" answer; each entry carries its Recipient as its tag.
     */
    private void showRecipients() {
        RecipientList recipients = RecipientList.getInstance();
        ChoiceList form = newScreen(RECEIPT_LIST, "Получатель", MenuScreen.goBackCommand,
                MenuScreen.selectCommand);
        for (int i = 0; i < recipients.size(); i++) {
            Recipient recipient = (Recipient) recipients.elementAt(i);
            FormItem entry = FormItem.createWithIcon(recipient.toNameFirst + " " + recipient.toName + ", "
                    + recipient.bank, provImage);
            entry.tag = recipient;
            form.add(entry);
        }
        if (recipients.size() == 0) {
            form.addText("Перевод не найден");
        }
        ChoiceList.show(form);
    }

    static ResponseHandler getSessionListener(AuthScreens owner) {
        return owner.sessionListener;
    }

    public final void onComponentEvent(Component source, short eventID) {
        Command command = source.getBackCommand();
        // Only event 3 with a command goes further, and commands of priority 50 or more are left
        // to the field that owns them.
        if (eventID != 3 || command == null || command.getPriority() >= 50) {
            // not a command, or one of the focused field's own (Вставить символ, Ввести номер, ...)
            return;
        }
        ChoiceList from = source.getOwner();
        // Either exit command ends the app, whatever screen it comes from.
        if (command == MenuScreen.exitCommand || command == dialogExitCommand) {
            app.notifyDestroyed();
            return;
        }
        // A command from a screen that is not the current one is treated as a dialog's.
        if (from != ChoiceList.getCurrent()) {
            onDialog(from, command);
            return;
        }
        if (command == MenuScreen.goBackCommand) {
            ChoiceList.goBack();
            return;
        }
        // Checked before the switch, so a screen whose data holds a payment refetches its
        // provider's fields through the RetryListener, whatever its state.
        if (command == retryCommand && from.data instanceof PaymentItem) {
            PaymentItem item = (PaymentItem) from.data;
            item.getWallet().fetchFields(new RetryListener(this, item, from));
            return;
        }
        // States without a case here, such as HISTORY, do nothing on commands other than back.
        switch (from.state) {
            case MENU:
                if (from.getSelectedItem() != null) {
                    onMenu(from.getSelectedItem().tagIndex);
                }
                break;
            case PHONE:
                phoneEntry(from);
                break;
            case PASSWORD:
                passwordEntry(from, command);
                break;
            case CODE:
                accessCodeEntry(from, command);
                break;
            case LOCK:
                unlock(from);
                break;
            case PIN:
                setPin(from);
                break;
            case PROVIDERS:
                if (command == searchProviderCommand) {
                    showSearch();
                } else if (from.getSelectedItem() != null && from.getSelectedItem().tag instanceof Provider) {
                    openProvider((Provider) from.getSelectedItem().tag);
                }
                break;
            case SEARCH:
                onSearch(from, command);
                break;
            case FAVORITES:
                onFavorites(from, command);
                break;
            case REPORTS:
                showPaymentReports(from, command);
                break;
            case REPORT_LIST:
                if (from.getSelectedItem() != null && from.getSelectedItem().tag instanceof PaymentItem) {
                    showTransactionDetails(from, (PaymentItem) from.getSelectedItem().tag);
                }
                break;
            case BILLS:
                onBills(from, command);
                break;
            case NEW_BILL:
                newBill(from);
                break;
            case FEEDBACK:
                feedback(from);
                break;
            case RECOVERY:
                recoverySmsCode(from);
                break;
            case WAIT:
                // The wait screen's cancel command goes to the running task's refresh.
                if (this.task != null) {
                    this.task.refresh();
                }
                break;
            case NEW_PASSWORD:
                // The false is ignored once the form exists; newPassword takes the restore flag
                // from the form's data.
                newPassword(from, false);
                break;
            case RECEIPT:
            case RECEIPT_LIST:
                showAnelikReceipt(from, command, null);
                break;
            case CARDS:
                showCards(from, command);
                break;
            case QVC:
                showCardDetails(from, command);
                break;
            case RECREATE:
                recreateCard(from);
                break;
            case QVP_LIST:
            case QVP:
                onPlasticCard(from, command);
                break;
            case RENAME:
                // Renames the card chosen in the plastic list; the "qvc-rename" answer reloads
                // that list.
                qiwi.card.CardList.selectedPlasticCard.rename(this, textOf(from, 1));
                break;
            case VVC_LIST:
            case VVC:
                onVisaCard(from, command);
                break;
        }
    }

    /** A command of a dialog (the dialog has closed itself). */
    private void onDialog(ChoiceList dialog, Command command) {
        // Dialogs with id 0 have their own listeners, so they have no case here.
        switch (dialog.state) {
            case WRONG_PASSWORD:
                wrongPasswordNotice(dialog, command);
                break;
            case BILL_ACTION:
                if (command == payCommand) {
                    this.bills.changeBill((PaymentItem) dialog.data, this);
                } else if (command == rejectCommand) {
                    this.bills.cancelBill((PaymentItem) dialog.data, this);
                }
                break;
            // -1 and CATALOGUE_UPDATE are handled the same way.
            case -1:
            case CATALOGUE_UPDATE:
                // the server's configuration is newer than the catalogue: read the catalogue again
                ProviderRegistry.update();
                break;
        }
    }

    /**
     * Dispatches on the command's name. Each branch returns true except the final payment, which
     * returns whatever listener answers.
     */
    public final boolean handleResponse(XmlCommand command, String message, ApiRequest request,
            int code) {
        String name = command.getCommandName();
        if ("oauth-token".equals(name)) {
            Account account = Account.getInstance();
            // A non-null message means the request was refused.
            if (message != null) {
                // refused: Account keeps the text of the server's result-code
                if (account.getMode() == 1) {
                    wrongPasswordNotice(null, null);
                } else {
                    error(message);
                }
            } else if (account.getMode() == 1 || account.getMode() == 2) {
                // the code was sent by SMS: with the password (1) the code signs in; at sign-up (2) it
                // comes with the new wallet's password (6)
                account.setMode(account.getMode() == 2 ? 6 : 4);
                account.getStore().save();
                ChoiceList.reset();
                accessCodeEntry(null, null);
            } else {
                // the token was given: signed in
                account.setMode(5);
                account.getStore().save();
                showMenu();
                new Timer().schedule(new StatusRefreshTask(this), 500L);
            }
        } else if ("get-payments-report".equals(name)) {
            showReportList();
        } else if ("get-ab".equals(name) || "del-ab-item".equals(name)) {
            showFavorites();
        } else if ("month-list-bill".equals(name)) {
            showBills();
        } else if ("new-bill".equals(name) || "change-bill".equals(name) || "cancel-bill".equals(name)) {
            // The text is shown by showBills once the reloaded list arrives; without a message
            // from the server it reads "Счет оплачен".
            this.billMessage = message == null ? "Счет оплачен" : message;
            this.bills.requestMonthBills(this);
        } else if ("get-card-type".equals(name)) {
            PaymentForm.start(pendingFavorite);
        } else if ("qvc-get-cards".equals(name)) {
            showPlasticCards();
        } else if ("qvc-rename".equals(name) || "qvc-activate".equals(name) || "qvc-block".equals(name)) {
            // a plastic card changed (the virtual card's commands go to the listener): ask the list again
            ChoiceList.removeScreen(ChoiceList.findScreen(RENAME));
            ChoiceList.removeScreen(ChoiceList.findScreen(QVP));
            ChoiceList.removeScreen(ChoiceList.findScreen(QVP));
            // Shown by showPlasticCards once the list has been loaded again.
            this.cardMessage = message;
            qiwi.card.CardList.getPlasticCards().loadCards(this);
        } else if ("vvc-get-cards".equals(name)) {
            showVisaCards();
        } else if ("vvc-resend-sms".equals(name)) {
            ChoiceList.showAlert("Visa Virtual", AlertType.INFO, "Реквизиты карты отправлены вам в SMS");
        } else if ("vvc-get-payments".equals(name)) {
            showVisaHistory((GetPaymentsCommand) command);
        } else if ("get-anelik-info".equals(name)) {
            showRecipients();
        } else if ("pay".equals(name) && ((CardTransferRequest) command).paymentMode == 0) {
            // a final payment (a check's answer stays on its form)
            ChoiceList.show(this.menu);
            return this.listener.handleResponse(command, message, request, code);
        } else if (message != null) {
            ChoiceList.showAlert("Acme Purse", AlertType.INFO, message);
        }
        return true;
    }

    /**
     * Rejections, faults and error codes all go to the handler in listener.
     */
    public final boolean handleRejection(XmlCommand command, String message, ApiRequest request) {
        return this.listener.handleRejection(command, message, request);
    }

    public final boolean handleFault(XmlCommand command, String message, ApiRequest request) {
        return this.listener.handleFault(command, message, request);
    }

    public final boolean handleErrorCode(XmlCommand command, String message, int code) {
        return this.listener.handleErrorCode(command, message, code);
    }

    /** A request started: the wait screen, whose cancel command stops it. */
    public final void setTask(Refreshable t) {
        this.task = t;
        if (t == null) {
            return;
        }
        ChoiceList form = newScreen(WAIT, t.getTitle(), null, cancelCommand);
        this.waitStatus = new FormItem("Соединение...");
        form.add(this.waitStatus);
        form.selectable = false;
        this.waitScreen = form;
        ChoiceList.show(form);
    }

    /** The request ended: the wait screen goes. */
    public final void complete() {
        // Clears waitScreen and task before removing the screen; waitStatus keeps pointing at the
        // old status line.
        ChoiceList form = this.waitScreen;
        this.waitScreen = null;
        this.task = null;
        ChoiceList.removeScreen(form);
    }

    /**
     * true shows "Соединение..." and false shows "Обмен данными...".
     */
    public final void setBusy(boolean b) {
        showMessage(b ? "Соединение..." : "Обмен данными...");
    }

    /**
     * Does nothing until setTask has built a status line.
     */
    public final void showMessage(String m) {
        if (this.waitStatus != null) {
            this.waitStatus.setText(m);
        }
    }

    /**
     * Progress counts are ignored; the wait screen shows only texts.
     */
    public final void setTotal(int n) {
    }

    public final void advance(int n) {
    }
}
