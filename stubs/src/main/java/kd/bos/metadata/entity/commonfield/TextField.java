package kd.bos.metadata.entity.commonfield;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class TextField extends Field {
    private int maxLength;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
