package kd.bos.form.control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
