package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
