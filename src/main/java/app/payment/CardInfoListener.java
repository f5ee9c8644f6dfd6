package app.payment;

import cards.list.CardList;
import ui.Component;
import ui.ComponentListener;

final class CardInfoListener implements ComponentListener {
	
	private final AuthScreens screen;
	
	CardInfoListener(final AuthScreens screen) {
		this.screen = screen;
	}

	public void onComponentEvent(Component component, short event) {
		if (component.getBackCommand() == AuthScreens.yesCommand) {
			CardList.getInstance().getActiveCard().bindListener(screen.listener);
		}
	}

}
