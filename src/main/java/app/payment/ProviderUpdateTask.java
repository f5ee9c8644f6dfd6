/*
 * Resolves the provider for the region held by the owner's fetcher, stores it as the form's
 * pending provider and writes the result into the status label.
 */
package app.payment;

import ui.ChoiceList;

/**
 * Определяет провайдера по найденному региону и выводит его в строке состояния
 */
final class ProviderUpdateTask implements Runnable {
    private final ProviderFetchListener owner;

    ProviderUpdateTask(ProviderFetchListener parent) {
        this.owner = parent;
    }

    public final void run() {
        AuthScreens.setPendingProvider(ProviderFetchListener.getForm(this.owner),
                                      (new ProviderRepository()).findProvider(
                this.owner.fetcher.getRegion()));
        // A null lookup result gives "Провайдер не определен"; otherwise the label reads
        // "Провайдер: " followed by the provider's name.
        String text = AuthScreens.getPendingProvider(
                ProviderFetchListener.getForm(this.owner)) == null ?
                      "Провайдер не определен" :
                      new StringBuffer().append("Провайдер: ").append(AuthScreens.
                        getPendingProvider(ProviderFetchListener.getForm(this.owner)).
                        name).toString();
        ProviderFetchListener.getStatusLabel(this.owner).setText(text);
        // Repaints the current screen so the new label text is drawn.
        ChoiceList.getCurrent().repaint();
    }
}
