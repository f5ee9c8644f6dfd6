/*
 * Holds one payment item and ignores the event type. Only a component whose back command is the
 * shared yes command makes the singleton request delete that item, passing the shared screen
 * instance.
 */
package app.payment;

import ui.Component;
import ui.ComponentListener;

/**
 * По команде подтверждения удаляет операцию из избранного
 */
final class OperationStarter implements ComponentListener {
    private final PaymentItem operation;

    OperationStarter(PaymentItem op) {
        this.operation = op;
    }

    public final void onComponentEvent(Component cmp,
                                       short eventType) {
        if (cmp.getBackCommand() == AuthScreens.yesCommand) {
            CardTransferRequest.getInstance().deleteFavorite(this.operation,
                                                     AuthScreens.instance);
        }
    }
}
