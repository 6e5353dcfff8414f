/*
 * Builds a combo column from two item lists: the metadata ComboField, whose items become the
 * display items of the edit, and the ComboProp, which getProperty exposes for the caller to fill
 * with the values the field accepts.
 */
package kd.mpscmm.common.page;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.ComboField;

/**
 * A drop-down column built at run time: the field's items are what the user sees, the property's
 * items the values it takes.
 */
public class ComboElement extends Element {
    /**
     * Callers fill this field's items before getControl is called; createEdit reads them again
     * each time it runs.
     */
    private final ComboField field = new ComboField();

    public ComboElement(String name, String caption, String entryKey) {
        super(name, caption, new ComboProp());
    }

    public ComboField getField() {
        return field;
    }

    public ComboProp getProperty() {
        return (ComboProp) property;
    }

    @Override
    protected FieldEdit createEdit() {
        ComboEdit edit = new ComboEdit();
        List<ComboItem> items = new ArrayList<>();
        // Metadata combo items are copied into form combo items by caption and value, the type the
        // edit accepts; a field with no items gives an edit with no items.
        for (kd.bos.metadata.entity.commonfield.ComboItem item : field.getItems()) {
            items.add(new ComboItem(item.getCaption(), item.getValue()));
        }
        edit.setComboItems(items);
        return edit;
    }
}
