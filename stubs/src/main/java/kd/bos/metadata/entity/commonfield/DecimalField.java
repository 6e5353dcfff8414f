package kd.bos.metadata.entity.commonfield;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class DecimalField extends Field {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
