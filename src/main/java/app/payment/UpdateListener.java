/*
 * Runs a two-step update prompt keyed on the owning screen's state. From state -1, it opens
 * confirmation dialog 1003, which offers the version in currentVersion and uses this listener. In
 * state 1003, event 3 with yes opens the download address and exits. Any other command returns to
 * the main menu and clears cardsAllowed, so the handlers that check this flag stop choosing an
 * UpdateListener.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;

public final class UpdateListener implements ComponentListener {
	
	/**
	 * Если есть новая версия, спросить пользователя о действии
	 * @param component - компонент
	 * @param event - код события
	 */
    public final void onComponentEvent(final Component component, final short event) {
    	
        switch (component.getOwner().state) {
        case -1: {
            String version = AppConfig.getInstance().currentVersion;
            if (version != null) {
                ChoiceList.showDialog(1003, "Acme Purse", 
                        AlertType.CONFIRMATION, "Доступна новая версия " + version + ". Загрузить?", 
                        new Command[] { AuthScreens.yesCommand, AuthScreens.noCommand }, this);
            }
        }
            break;
        case 1003:
            if (event != 3) {
                return;
            }
            
            if (component.getBackCommand() == AuthScreens.yesCommand) {
                try {
                    String launchUrl = ApiRequest.jadUrl;
                  // Device type 4 uses a fixed descriptor address instead of ApiRequest.jadUrl.
                  // Any throwable from the request or the exit is swallowed.
                  if (ChoiceList.deviceType == 4) {
                    launchUrl = "http://updates.example/mobile/bb/app.jad";
                  }
                  AuthScreens.app.platformRequest(launchUrl);
                  AuthScreens.app.notifyDestroyed();
                } catch (Throwable t) {
                }
            } else { // если отказ - передаем управление на оригинальный экран
            	ChoiceList.show(AuthScreens.instance.menu);
                AppConfig.getInstance().cardsAllowed = false;
            }
            break;
        }
    }

}
