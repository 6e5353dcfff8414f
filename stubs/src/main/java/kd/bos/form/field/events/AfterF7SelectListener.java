package kd.bos.form.field.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
