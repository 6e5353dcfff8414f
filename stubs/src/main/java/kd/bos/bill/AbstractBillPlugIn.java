package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
