/*
 * Stops a work center or material from being chosen twice in a line rule. Both lookups are hooked
 * when listeners are registered. Before either opens, the ids already used in its own entry table
 * are collected: work centers from entryentity, materials from materialentry. A "not in" filter on
 * those ids then drops them from the list. Rows whose cell is empty add nothing to the filter.
 */
package kd.mpscmm.msplan.formplugin.linerule;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class MsplanLineRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    private static final String WORKCENTERNUMBER = "workcenternumber";
    private static final String MATERIAL = "material";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MATERIALENTRY = "materialentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Neither control is null-checked, so if getControl returns null for either key, the next
        // call throws a NullPointerException.
        BasedataEdit workCenter = (BasedataEdit) this.getControl(WORKCENTERNUMBER);
        workCenter.addBeforeF7SelectListener(this);
        BasedataEdit material = (BasedataEdit) this.getControl(MATERIAL);
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (WORKCENTERNUMBER.equals(key)) {
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(ENTRYENTITY);
            // The set is sized to the row count because each row adds at most one id, and the
            // HashSet removes repeats.
            Set<Long> idSet = new HashSet<>(dynamicObjects.size());
            dynamicObjects.stream().forEach((DynamicObject dyn) -> {
                // Empty cells are skipped so getDynamicObject is never dereferenced on a blank
                // row.
                if (dyn.get(WORKCENTERNUMBER) != null) {
                    DynamicObject workCenter = dyn.getDynamicObject(WORKCENTERNUMBER);
                    idSet.add(workCenter.getLong("id"));
                }
            });

            // For example, rows holding work centers 101 and 205 plus one blank row give {101,
            // 205}, so those two are hidden from the list.
            QFilter idFilter = new QFilter("id", "not in", idSet);
            // The filter is added to the event's custom filter list, so it combines with any
            // filters already there.
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);

        } else if (MATERIAL.equals(key)) {
            // This mirrors the work center branch but reads the material entry table, so materials
            // are checked only against other material rows.
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(MATERIALENTRY);
            Set<Long> idSet = new HashSet<>(dynamicObjects.size());
            dynamicObjects.stream().forEach((DynamicObject dyn) -> {
                if (dyn.get(MATERIAL) != null) {
                    DynamicObject material = dyn.getDynamicObject(MATERIAL);
                    idSet.add(material.getLong("id"));
                }
            });

            QFilter idFilter = new QFilter("id", "not in", idSet);
            beforeF7SelectEvent.getCustomQFilters().add(idFilter);
        }
    }
}
