/*
 * When the dialog is confirmed with the yes command, calls CardList.getPlasticCards and then
 * blocks the selected plastic card, passing the screen along.
 */
package app.payment;

import qiwi.card.CardList;
import ui.Component;
import ui.ComponentListener;

final class LogoutListener implements ComponentListener {
	
	private final AuthScreens screen;

	LogoutListener(final AuthScreens screen) {
		this.screen = screen;
	}

	public void onComponentEvent(final Component component, final short event) {
		if (component.getBackCommand() == AuthScreens.yesCommand) {
			CardList.getPlasticCards();
			
			CardList.selectedPlasticCard.block(screen);
		}
	}

}
