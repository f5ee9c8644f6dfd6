/*
 * Resends the active card's SMS through the screen's listener, but only when an event's component
 * carries the shared yes command as its back command.
 */
package app.payment;

import app.cards.CardList;
import ui.Component;
import ui.ComponentListener;

final class CardInfoListener implements ComponentListener {
	
	private final AuthScreens screen;
	
	CardInfoListener(final AuthScreens screen) {
		this.screen = screen;
	}

	public void onComponentEvent(Component component, short event) {
		if (component.getBackCommand() == AuthScreens.yesCommand) {
			CardList.getInstance().getActiveCard().resendSms(screen.listener);
		}
	}

}
