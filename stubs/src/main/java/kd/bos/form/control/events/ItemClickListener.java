package kd.bos.form.control.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }
}
