/*
 * Routes the results of payment-related commands to screens and dialogs. On success it picks an
 * update listener the same way the other handlers do. It then shows the card history, checks rates
 * and shows the card, or, after pay, qvc-recreate or qvc-block, closes the open card, payment and
 * history screens. Rejections and faults of pay take one shared path: it returns to the menu and,
 * if the request had connected, explains that the payment state is unknown. Error codes 330 and
 * 150 open the wrong-password notice. Every other failure shows an error alert.
 */
package app.payment;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import ui.ChoiceList;
import ui.ComponentListener;
import ui.MenuScreen;

final class PaymentCommandHandler implements ResponseHandler {

    private final AuthScreens screen;

    PaymentCommandHandler(final AuthScreens tscreen) {
        this.screen = tscreen;
    }

    public boolean handleResponse(XmlCommand command, String info, ApiRequest request, int status) {
    	ComponentListener updateListener = null;
        if (command != null) {
            if (AppConfig.getInstance().isUpdateAvailable() && AppConfig.getInstance().cardsAllowed) {
                updateListener = new UpdateListener();
            } else if (ProviderRegistry.getInstance().hasNewerVersion() && AppConfig.getInstance().startup) {
                updateListener = screen;
            }
            if ("qvc-get-payments".equals(command.getCommandName())) {
                screen.showCardHistory(null, null);
            } else if ("qvc-get-cards".equals(command.getCommandName())) {
                screen.checkRatesAndShowCard();
            } else if ("pay".equals(command.getCommandName()) || "qvc-recreate".equals(command.getCommandName()) || "qvc-block".equals(command.getCommandName())) {
            	
            	// Each lookup-and-remove pair targets one screen id, including the literal 510, so
            	// none of these views stays open after the operation.
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.QVP));
            	ChoiceList.removeScreen(ChoiceList.findScreen(510));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.RECREATE));
            	
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.CARDS));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.QVC));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.QVP_LIST));
            	
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.QVP));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.HISTORY));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.VVC_LIST));
            	ChoiceList.removeScreen(ChoiceList.findScreen(AuthScreens.VVC));
            } 
        }
        
        // A dialog is shown only when there is a message or a listener to attach. When both are
        // null, nothing is shown.
        if (info != null || updateListener != null) ChoiceList.showDialog(-1, "Acme Purse", AlertType.INFO, info, null, updateListener);
        return true;
    }

    public boolean handleRejection(final XmlCommand xmlCommand, final String error, final ApiRequest apiRequest) {
        // A rejected pay is passed to handleFault, so both outcomes end in the same payment dialog
        // and return false.
        if (xmlCommand != null && "pay".equals(xmlCommand.getCommandName())) {
            return handleFault(xmlCommand, error, apiRequest);
        }

        ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
        return true;
    }

    public boolean handleFault(final XmlCommand xmlCommand, final String error, final ApiRequest apiRequest) {
        if (xmlCommand != null && "pay".equals(xmlCommand.getCommandName())) {
            int dialogId = -1;
            String msg = error;
            Command cmd[] = null;
            // If the request had connected, the dialog gets id 1100, a message with the request's
            // error code plus any stored error, and back and exit commands. Otherwise it keeps id
            // -1, the plain error text and no commands.
            if (apiRequest.connected) {
                dialogId = 1100;
                msg = "Ответ от сервера не получен. Состояние данного платежа можно узнать в отчете\n (" + apiRequest.errorCode + ").";
                if (apiRequest.error != null) {
                    msg += apiRequest.error.toString();
                }
                cmd = new Command[] { MenuScreen.goBackCommand, AuthScreens.dialogExitCommand };
            }
            ChoiceList.show(this.screen.menu);
            ChoiceList.showDialog(dialogId, "Acme Purse", AlertType.ERROR, msg, cmd, this.screen);
        } else {
            ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
        }
        return false;
    }

    public boolean handleErrorCode(final XmlCommand xmlCommand, final String error, final int errCode) {
        if (errCode == 330 || errCode == 150) {
            this.screen.wrongPasswordNotice(null, null);
        } else {
            ChoiceList.showAlert("Ошибка", AlertType.ERROR, error);
        }
        return false;
    }
}
