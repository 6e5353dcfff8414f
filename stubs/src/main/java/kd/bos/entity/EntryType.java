package kd.bos.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
