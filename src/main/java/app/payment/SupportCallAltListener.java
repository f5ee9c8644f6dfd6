package app.payment;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import ui.Component;
import ui.ComponentListener;

final class SupportCallAltListener implements ComponentListener {

        public final void onComponentEvent(Component component, short event) {
            if (component.getBackCommand() == AuthScreens.yesCommand) {
                try {
                    ((MIDlet) AuthScreens.app).platformRequest("tel:+74955550100");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                ((MIDlet) AuthScreens.app).notifyDestroyed();
            }
        }

}
