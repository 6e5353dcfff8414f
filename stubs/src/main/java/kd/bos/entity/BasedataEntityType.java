package kd.bos.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BasedataEntityType extends RefEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
