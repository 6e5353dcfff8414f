package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
