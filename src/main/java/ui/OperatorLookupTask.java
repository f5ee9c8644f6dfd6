/*
 * Runnable given to PhoneLookup that reads the region code from the owner's worker, looks up its
 * Provider, shows that provider's image as the form icon (or none) and repaints.
 */
package ui;

import app.payment.Provider;
import app.payment.ProviderRepository;

final class OperatorLookupTask implements Runnable {
    private final OperatorLookupListener owner;

    OperatorLookupTask(OperatorLookupListener owner) {
        this.owner = owner;
    }

    public final void run() {
        int code = this.owner.worker.getRegion();
        Provider p = (new ProviderRepository()).findProvider(code);
        this.owner.form.icon = p == null ? null : p.getImage();
        this.owner.form.repaint();
    }
}
