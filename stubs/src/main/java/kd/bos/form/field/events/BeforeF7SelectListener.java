package kd.bos.form.field.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
