/*
 * When the yes command confirms, asks the platform to dial a fixed support number and then ends
 * the application. It ends the application even when the dial request throws
 * ConnectionNotFoundException, which is only printed.
 */
package app.payment;

import javax.microedition.io.ConnectionNotFoundException;

import ui.Component;
import ui.ComponentListener;

final class SupportCallAltListener implements ComponentListener {

        public final void onComponentEvent(Component component, short event) {
            if (component.getBackCommand() == AuthScreens.yesCommand) {
                try {
                    AuthScreens.app.platformRequest("tel:+74955550100");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                AuthScreens.app.notifyDestroyed();
            }
        }

}
