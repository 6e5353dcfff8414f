package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SaveAndNew extends Save {
}
