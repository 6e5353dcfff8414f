package kd.bos.form.operate;

import kd.bos.form.IFormView;

/** Stand-in for the platform's class of this name: the operation a form runs, the source of its events. */
public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
