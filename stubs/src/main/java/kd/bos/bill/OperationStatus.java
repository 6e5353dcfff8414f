package kd.bos.bill;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
