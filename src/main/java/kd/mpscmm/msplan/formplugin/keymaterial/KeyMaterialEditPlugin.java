/*
 * Keeps required-input flags and the unit field in step with the material fields. A new record
 * starts with the material required. Changing the product type moves the requirement between
 * material and material group, or drops both. Choosing a material copies its base unit id into the
 * unit field, and clearing it clears the unit.
 */
package kd.mpscmm.msplan.formplugin.keymaterial;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KeyMaterialEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This matches the state for product type "0", where only the material is required.
        BasedataEdit material = (BasedataEdit) getControl("materiel");
        material.setMustInput(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "producttype":
                // 产成品类型改变时,改变物料、分组的必录性
                String value = (String) e.getChangeSet()[0].getNewValue();
                BasedataEdit material = (BasedataEdit) getControl("materiel");
                BasedataEdit materialGroup = (BasedataEdit) getControl("materialgroup");
                // "0" requires the material, "1" requires the material group, and any other value,
                // including null, requires neither.
                if ("0".equals(value)) {
                    material.setMustInput(true);
                    materialGroup.setMustInput(false);
                } else if ("1".equals(value)) {
                    material.setMustInput(false);
                    materialGroup.setMustInput(true);
                } else {
                    material.setMustInput(false);
                    materialGroup.setMustInput(false);
                }
                break;
            case "materiel":
                // A null new value means the material was cleared, so the unit is reset instead of
                // being read from a missing object.
                if (e.getChangeSet()[0].getNewValue() != null) {
                    DynamicObject materiel = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    // The base unit is read through the dotted path "baseunit.id", and only its id
                    // is written to the unit field.
                    long unitId = materiel.getLong("baseunit.id");
                    this.getModel().setValue("unit", unitId);
                } else {
                    this.getModel().setValue("unit", null);
                }
                break;
        }
    }
}
