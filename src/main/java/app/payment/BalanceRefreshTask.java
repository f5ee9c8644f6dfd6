/*
 * Timer task that, on each run, pings the account using the session listener taken from the given
 * screen.
 */
package app.payment;

import java.util.TimerTask;

final class BalanceRefreshTask extends TimerTask {
    
    private final AuthScreens screen;
    
    BalanceRefreshTask(final AuthScreens screen) {
        this.screen = screen;
    }
    
    public final void run() {
        Account.getInstance().ping(AuthScreens.getSessionListener(screen));
    }
}
