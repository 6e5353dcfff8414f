package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
