/*
 * When the yes command confirms, asks the platform to dial a fixed number. It ends the application
 * only if that request does not throw; a ConnectionNotFoundException is printed and the app keeps
 * running.
 */
package app.payment;

import javax.microedition.io.ConnectionNotFoundException;

import ui.Component;
import ui.ComponentListener;

final class SupportCallListener implements ComponentListener {

        public final void onComponentEvent(Component component, short event) {
            if (component.getBackCommand() == AuthScreens.yesCommand) {
                try {
                    AuthScreens.app.platformRequest("tel:88005550100");
                    AuthScreens.app.notifyDestroyed();
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

}
