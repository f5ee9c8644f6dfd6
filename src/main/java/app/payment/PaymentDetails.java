/*
 * Builds a read-only details screen for one PaymentItem. create() fills a ChoiceList with
 * label/value rows in a fixed order: status, provider, amounts, account fields, comment, payment
 * method and transaction. It also registers the instance as listener for the screen's back
 * command. setFavorite later appends or removes one extra note row, and show() displays the
 * screen.
 */
package app.payment;

import javax.microedition.lcdui.Command;
import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.FormItem;
import ui.MenuScreen;

/**
 * Payment details screen showing information about a payment.
 * Displays status, provider, amounts, account fields, comment, payment method and transaction.
 */
public final class PaymentDetails implements ComponentListener {
    /**
     * Rows appear in the order they are added, so the favourite note added by setFavorite always
     * lands after every row built in create().
     */
    private ChoiceList screen = new ChoiceList();
    private PaymentItem payment;
    private String amountLabel;
    private String totalLabel;
    private boolean favorite;
    /**
     * The same instance is added and removed, so setFavorite can test for it and take it off the
     * screen.
     */
    private final FormItem favoriteNote = new FormItem("Платеж будет добавлен в избранные", AuthScreens.favoriteImage);

    /**
     * Creates a PaymentDetails view for the given payment.
     * @param item The payment to display
     * @return A new PaymentDetails instance
     */
    public static PaymentDetails create(PaymentItem item) {
        PaymentDetails details = new PaymentDetails();
        details.payment = item;
        details.amountLabel = details.payment.getAmountLabel();
        String label;
        // Type 2 picks the total label from the progress bucket: 3 gives "Списано:", 4 gives
        // "Зачислено:", and any other bucket gives "Сумма:". Every other type uses "Сумма к
        // списанию:".
        switch (details.payment.type) {
            case 2: {
                int bucket = details.payment.getProgressBucket();
                label = bucket == 3 ? "Списано:" : bucket == 4 ? "Зачислено:" : "Сумма:";
                break;
            }
            default:
                label = "Сумма к списанию:";
                break;
        }

        details.totalLabel = label;
        details.screen.setTitle("Visa QIWI Wallet");
        details.screen.commandBar.addCommand(MenuScreen.goBackCommand);
        details.screen.commandBar.addListener(details);
        // The top-up heading is shown only when the payment is type 2 and its icon kind is 0.
        if (details.payment.type == 2 && details.payment.iconKind == 0) {
            details.screen.add(new FormItem("Пополнение баланса", 1, null, Component.PLAIN_FONT));
        }

        if (details.payment.type == 2) {
            String status;
            // Buckets 0, 2, 3 and 4 have their own text; bucket 1 or any other value falls to "Не
            // обработан".
            switch (details.payment.getProgressBucket()) {
                case 0:
                    status = "Платеж ожидает подтверждения";
                    break;
                case 2:
                    status = "В обработке";
                    break;
                case 3:
                    status = "Проведен";
                    break;
                case 4:
                    status = "Не проведен";
                    break;
                default:
                    status = "Не обработан";
            }

            FormItem statusItem = FormItem.createLabelValue("Статус:", status);
            statusItem.setIcon(details.payment.getIcon());
            details.screen.add(statusItem);
            // A non-zero subtype adds an error row. If ApiRequest has no text for the code,
            // subtype 17, for example, shows "Код ошибки: 17".
            if (details.payment.subtype != 0) {
                String errorText;
                if ((errorText = ApiRequest.getErrorText(details.payment.subtype)) == null) {
                    errorText = (new StringBuffer("Код ошибки: ")).append(details.payment.subtype).toString();
                }

                details.screen.add(FormItem.createLabelValue("Ошибка", errorText));
            }
        }

        details.screen.add(FormItem.createLabelValue("Провайдер", details.payment.getAccountNumber()));
        details.screen.add(FormItem.createLabelValue(details.amountLabel, details.payment.amount.toString()));
        if (details.totalLabel != null) {
            details.screen.add(FormItem.createLabelValue(details.totalLabel, details.payment.total.toString()));
        }

        // Account rows go between the amounts and the comment.
        details.addDetails();
        if (details.payment.extraData != null && details.payment.extraData.length() != 0) {
            details.screen.add(FormItem.createLabelValue("Комментарий:", details.payment.extraData));
        }

        // The payment method row is left out only when a wallet exists and its selected option
        // type is 1771. A null provider name shows "Visa QIWI Wallet" instead.
        if (details.payment.getWallet() == null || details.payment.getWallet().getSelectedOptionType() != 1771) {
            details.screen.add(FormItem.createLabelValue("Способ оплаты", details.payment.getProviderName() == null ? "Visa QIWI Wallet" : details.payment.getProviderName()));
        }

        // A zero timestamp means no transaction row.
        if (details.payment.timestamp != 0L) {
            details.screen.add(FormItem.createLabelValue("Транзакция", String.valueOf(details.payment.timestamp)));
        }

        return details;
    }

    /**
     * Adds the account number and date, or the account fields for payments of other types.
     */
    private void addDetails() {
        AccountItem selected;
        // Type 2 shows label and description as account number and date. Other types show the
        // field returned by findAccount first, then the remaining selectable fields in list order,
        // skipping that field so it is not listed twice.
        if (this.payment.type == 2) {
            this.screen.add(FormItem.createLabelValue("Номер счета:", this.payment.label));
            this.screen.add(FormItem.createLabelValue("Дата:", this.payment.description));
        } else {
            if ((selected = this.payment.getAccountInfo().findAccount()) != null) {
                this.addField(selected);
            }

            for (int i = 0; i < this.payment.getAccountInfo().size(); ++i) {
                AccountItem field;
                if ((field = (AccountItem) this.payment.getAccountInfo().elementAt(i)) != this.payment.getAccountInfo().findAccount() && field.isSelectable()) {
                    this.addField(field);
                }
            }
        }

    }

    private void addField(AccountItem field) {
        // Flagged or unselectable fields are dropped here, including the one from findAccount.
        if (this.payment.type != 2 && field.isSelectable() && !field.flagged) {
            this.screen.add(FormItem.createLabelValue(field.label, field.getDisplayText()));
        }
    }

    /**
     * Handles component events for the back command.
     */
    public final void onComponentEvent(Component component, short event) {
        Command command = component.getBackCommand();
        // Reacts only to event 3 from the go-back command while this screen is current, so a
        // screen that is no longer shown does not trigger goBack.
        if (event == 3 && command == MenuScreen.goBackCommand && ChoiceList.getCurrent() == this.screen) {
            ChoiceList.goBack();
        }

    }

    /**
     * Shows or hides the note that the payment will be added to favourites.
     */
    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
        // The contains check keeps repeated setFavorite(true) calls from adding the note twice.
        if (this.favorite && !this.screen.items.contains(this.favoriteNote)) {
            this.screen.add(this.favoriteNote);
        } else if (!this.favorite) {
            this.screen.remove(this.favoriteNote);
        }

    }

    /**
     * Returns the choice list screen.
     */
    public final ChoiceList getScreen() {
        return this.screen;
    }

    /**
     * Shows this screen.
     */
    public final void show() {
        // Skips showing again when this screen is already current.
        if (ChoiceList.getCurrent() != this.screen) {
            ChoiceList.show(this.screen);
        }

    }
}
