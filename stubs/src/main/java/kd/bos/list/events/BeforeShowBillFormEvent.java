package kd.bos.list.events;

import java.util.EventObject;


/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BeforeShowBillFormEvent extends EventObject {
    private final kd.bos.bill.BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, kd.bos.bill.BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public kd.bos.bill.BillShowParameter getParameter() {
        return parameter;
    }
}
