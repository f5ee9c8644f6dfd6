/*
 * Returns to the card details view, with both arguments null, when an event's component carries
 * the shared close command; the screen is reached through the owning handler.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;

final class CreateFreeListener implements ComponentListener {

	private final CreateFreeCardHandler owner;

	CreateFreeListener(final CreateFreeCardHandler owner) {
		this.owner = owner;
	}

	public final void onComponentEvent(final Component component, final short n) {
		if (component.getBackCommand() == AuthScreens.closeCommand) {
			CreateFreeCardHandler.getScreen(this.owner).showCardDetails(null, null);
		}
	}
}
