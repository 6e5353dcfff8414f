package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface CreateListDataProviderListener {
    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
