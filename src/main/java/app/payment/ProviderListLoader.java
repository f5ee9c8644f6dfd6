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
        ChoiceList provList = new ChoiceList(40,
                                             group == ProviderRepository.NO_PROVIDER ?
                                             "Провайдеры" : group.name);
        provList.item.addCommand2(MenuScreen.goBackCommand);
        provList.item.setDefaultCommand(MenuScreen.selectCommand);
        provList.item.addCommand2(AuthScreens.searchProviderCommand);
        provList.item.setListener(this.form);
        Vector providers = (new ProviderRepository()).findProvidersFor(group);
        int count = providers.size();

        for (int i = 0; i < count; ++i) {
            Provider prov = (Provider) providers.elementAt(i);
            FormItem provItem = FormItem.createWithIcon(prov.name,
                    prov.isGroup ?
                    AuthScreens.folderImage :
                    AuthScreens.provImage);
            provItem.tag = prov;
            provList.add(provItem);
        }

        provList.data = this.group;
        ChoiceList.show(provList);
    }
}
