package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BaseShowParameter extends BillShowParameter {
}
