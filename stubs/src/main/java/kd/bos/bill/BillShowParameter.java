package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BillShowParameter extends FormShowParameter {
    private OperationStatus status = OperationStatus.ADDNEW;

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }
}
