/*
 * A task that shows a loading message when a listener is given, then runs the provider lookup for
 * one group without keeping the returned list.
 */
package app.payment;

/**
 * Загружает провайдеров указанной группы
 */
final class ProviderLoadTask implements Task {
    private final Provider group;

    ProviderLoadTask(Provider group) {
        this.group = group;
    }

    public final void execute(ProgressListener listener) {
        if (listener != null) {
            listener.showMessage("Загрузка провайдеров");
        }
        new ProviderRepository().findProvidersFor(this.group);
    }
}
