/*
 * Timer task that, when run, submits a free-card creation request through the card list, passing
 * the session listener of the screen reached from the owning session check listener.
 */
package app.payment;

import java.util.TimerTask;

import app.cards.CardList;

final class DelayedReconnectTask extends TimerTask {
 
    private final SessionCheckListener owner;
    
    DelayedReconnectTask(final SessionCheckListener owner) {
        this.owner = owner;
    }
    
    public final void run() {
        CardList.getInstance().submitCreateFree(AuthScreens.getSessionListener(CreateFreeCardHandler.getScreen(SessionCheckListener.getOwner(this.owner))));
    }
}
