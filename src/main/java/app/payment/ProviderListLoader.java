/*
 * Builds and shows a list screen of the providers in a group. Its back, select and search commands
 * are routed to the owning form.
 */
package app.payment;

import java.util.Vector;
import ui.ChoiceList;
import ui.FormItem;
import ui.MenuScreen;

/**
 * Формирует меню со списком провайдеров
 */
final class ProviderListLoader implements Runnable {
    private final Provider group;
    private final AuthScreens form;

    ProviderListLoader(AuthScreens owner, Provider group) {
        this.form = owner;
        this.group = group;
    }

    public final void run() {
        // The NO_PROVIDER sentinel, compared by reference, gets the generic title; any other group
        // shows its own name.
        ChoiceList provList = new ChoiceList(40,
                                             group == ProviderRepository.NO_PROVIDER ?
                                             "Провайдеры" : group.name);
        provList.commandBar.addCommand(MenuScreen.goBackCommand);
        provList.commandBar.setDefaultCommand(MenuScreen.selectCommand);
        provList.commandBar.addCommand(AuthScreens.searchProviderCommand);
        provList.commandBar.setListener(this.form);
        Vector providers = (new ProviderRepository()).findProvidersFor(group);
        int count = providers.size();

        for (int i = 0; i < count; ++i) {
            Provider prov = (Provider) providers.elementAt(i);
            // Group entries get the folder icon, and plain providers get the provider icon.
            FormItem provItem = FormItem.createWithIcon(prov.name,
                    prov.isGroup ?
                    AuthScreens.folderImage :
                    AuthScreens.provImage);
            // The item's tag holds the provider object itself.
            provItem.tag = prov;
            provList.add(provItem);
        }

        // The list's data records which group it shows.
        provList.data = this.group;
        ChoiceList.show(provList);
    }
}
