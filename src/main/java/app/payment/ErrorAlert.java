/*
 * A PaymentForm variant that keeps the name field but shows no requisite fields. For provider
 * 20082 it replaces the usual favorite and buttons with the single confirm command.
 */
package app.payment;

import ui.FormItem;

public final class ErrorAlert extends PaymentForm
{

    public ErrorAlert(int providerId)
    {
        this.providerId = providerId;
    }

    public ErrorAlert()
    {
        // Provider 0 gets the default favorite and buttons.
        this(0);
    }

    protected final void addNameField()
    {
        super.addNameField();
    }

    protected final void addRequisites()
    {
    }

    protected final void addRequisiteField(AccountItem accountitem)
    {
    }

    protected final void addFavoriteAndButtons()
    {
        if(providerId == 20082)
            form.add(FormItem.createFromCommand(AuthScreens.confirmCommand));
        else
            super.addFavoriteAndButtons();
    }

    private int providerId;
}
