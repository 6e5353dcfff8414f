package kd.bos.form.control.events;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
