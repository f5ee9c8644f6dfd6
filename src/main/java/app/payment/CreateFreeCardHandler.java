/*
 * Handles successful responses to the ping and qvc-create-free commands. It picks a follow-up
 * listener, sets the font of one menu item and shows a result dialog. For the listener, it first
 * chooses an UpdateListener when an update is available and cards are allowed. Failing that,
 * during startup with a newer provider version, it chooses the screen itself with a 2000 period.
 * The error, fault and rejection callbacks do nothing and return true.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import ui.ChoiceList;
import ui.Component;
import ui.ComponentListener;
import ui.MenuScreen;

final class CreateFreeCardHandler implements ResponseHandler {

	private final AuthScreens screen;

	CreateFreeCardHandler(final AuthScreens screen) {
		this.screen = screen;
	}

	public boolean handleResponse(XmlCommand command, String info, ApiRequest request, int status) {
		ComponentListener updateListener = null;
		int updatePeriod = -1;
		
		if (command != null) {
			if (AppConfig.getInstance().isUpdateAvailable() && AppConfig.getInstance().cardsAllowed) {
				updatePeriod = -1;
				updateListener = new UpdateListener();
			} else {
				if (ProviderRegistry.getInstance().hasNewerVersion() && AppConfig.getInstance().startup) {
					updatePeriod = 2000;
					updateListener = screen;
				}	
			}

			// For ping, a session check listener is used only when no update listener was chosen.
			// For qvc-create-free, the create listener always replaces any update choice.
			if (updateListener == null && "ping".equals(command.getCommandName())) {
				AppConfig.getInstance();
				updateListener = new SessionCheckListener(this);
			} else {
				if ("qvc-create-free".equals(command.getCommandName())) {
					updateListener = new CreateFreeListener(this);
				}
			}
			
		}

		if (screen.menu != null) {
			try {
				// The menu item tagged 40 is bold while a card transfer is loading. If the item is
				// missing, the exception is swallowed so the repaint still runs.
				screen.menu.findByTagIndex(40).font = CardTransferRequest.isLoading() ? Component.BOLD_FONT : Component.PLAIN_FONT;
			} catch (Exception e) {
			}
			
			screen.menu.repaint();
		}
		
		if (command != null) {
			if ("ping".equals(command.getCommandName())) {
				ChoiceList.showDialog(updatePeriod, Account.getInstance().balances, Account.getInstance().qvcBalances, updateListener, AuthScreens.alertImage);
			} else {
				if ("qvc-create-free".equals(command.getCommandName())) {
					ChoiceList.showDialog(updatePeriod, "Acme Purse", AlertType.INFO, info, new Command[]{MenuScreen.okCommand, AuthScreens.closeCommand}, updateListener);
				}
			}
		}

		return true;
	}

	public boolean handleErrorCode(final XmlCommand command, final String s, final int errCode) {
		return true;
	}

	public boolean handleFault(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		return true;
	}

	public boolean handleRejection(final XmlCommand xmlCommand, final String s, final ApiRequest apiRequest) {
		return true;
	}

	static AuthScreens getScreen(final CreateFreeCardHandler handler) {
		return handler.screen;
	}
}
