package app.payment;

import java.util.TimerTask;

final class BalanceRefreshTask extends TimerTask {
    
    private final AuthScreens screen;
    
    BalanceRefreshTask(final AuthScreens session) {
        this.screen = session;
    }
    
    public final void run() {
        Account.getInstance().ping(AuthScreens.getSessionListener(screen));
    }
}
