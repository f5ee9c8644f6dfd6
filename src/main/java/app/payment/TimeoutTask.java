/*
 * Timer callback that marks the ApiRequest UI listener busy when it fires, skipping if none is
 * registered.
 */
package app.payment;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask{
    public final void run() {
        if (ApiRequest.getUiListener() != null) {
            ApiRequest.getUiListener().setBusy(true);
        }
    }
}
