package kd.bos.list.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillClosedCallBackEvent extends EventObject {
    private final Object returnData;

    public BillClosedCallBackEvent(Object source, Object returnData) {
        super(source);
        this.returnData = returnData;
    }

    public Object getReturnData() {
        return returnData;
    }
}
