package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
