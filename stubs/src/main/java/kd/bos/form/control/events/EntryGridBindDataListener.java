package kd.bos.form.control.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
