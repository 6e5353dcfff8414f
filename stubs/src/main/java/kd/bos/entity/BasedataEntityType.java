package kd.bos.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
