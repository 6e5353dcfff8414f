package kd.bos.form.field;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TextEdit extends FieldEdit {
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}
