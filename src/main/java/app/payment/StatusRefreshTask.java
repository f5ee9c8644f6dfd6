/*
 * Timer task that pings the account singleton, handing it the given screen's session listener for
 * the result.
 */
package app.payment;

import java.util.TimerTask;

final class StatusRefreshTask extends TimerTask {
    
    private final AuthScreens screen;
    
    StatusRefreshTask(final AuthScreens session) {
        this.screen = session;
    }
    
    public final void run() {
        Account.getInstance().ping(AuthScreens.getSessionListener(this.screen));
    }
}
