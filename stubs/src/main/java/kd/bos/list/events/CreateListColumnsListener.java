package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
