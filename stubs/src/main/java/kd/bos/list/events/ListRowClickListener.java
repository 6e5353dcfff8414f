package kd.bos.list.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }
}
