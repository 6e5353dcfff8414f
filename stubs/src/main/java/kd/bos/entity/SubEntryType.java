package kd.bos.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
