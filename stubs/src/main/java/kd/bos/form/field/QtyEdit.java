package kd.bos.form.field;

import kd.bos.entity.Tips;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class QtyEdit extends DecimalEdit {
    private Tips tips;

    public void addTips(Tips tips) {
        this.tips = tips;
    }

    public Tips getTips() {
        return tips;
    }
}
