package kd.bos.form.operate;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FormOperate extends AbstractOperate {
}
