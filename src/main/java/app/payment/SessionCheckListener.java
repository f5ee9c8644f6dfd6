/*
 * After the ok command, checks whether any code in the account's qvcBalances equals 643. If none
 * does, including when the array is empty, it schedules a DelayedReconnectTask on a new Timer 200
 * ms later. The static accessor gives code that holds this listener a way to reach the owning
 * handler.
 */
package app.payment;

import java.util.Timer;

import ui.Component;
import ui.ComponentListener;
import ui.MenuScreen;

final class SessionCheckListener implements ComponentListener
{
    private final CreateFreeCardHandler owner;
    
    SessionCheckListener(final CreateFreeCardHandler owner) {
        this.owner = owner;
    }
    
    public final void onComponentEvent(final Component component, final short n) {
        if (component.getBackCommand() == MenuScreen.okCommand) {
            final int[] qvcBalances = Account.getInstance().qvcBalances;
            int rubleBalanceMissing = 1;
            for (int i = 0; i < qvcBalances.length; ++i) {
                if (qvcBalances[i] == 643) {
                    rubleBalanceMissing = 0;
                }
            }
            if (rubleBalanceMissing != 0) {
                new Timer().schedule(new DelayedReconnectTask(this), 200L);
            }
        }
    }
    
    static CreateFreeCardHandler getOwner(final SessionCheckListener sessionCheckListener) {
        return sessionCheckListener.owner;
    }
}
