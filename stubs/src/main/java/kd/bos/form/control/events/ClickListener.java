package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
