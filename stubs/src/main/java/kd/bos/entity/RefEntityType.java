package kd.bos.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return "number";
    }
}
