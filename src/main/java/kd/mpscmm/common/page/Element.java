/*
 * Base of all run-time columns and grids: it names a property after the column, keeps the layout
 * in fieldAp, and makes the control in getControl, which asks createEdit for the matching edit.
 * Subclasses choose a property type in the constructor and an edit type by overriding createEdit;
 * EntryElement overrides getControl instead so that it returns a grid.
 */
package kd.mpscmm.common.page;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.control.FieldAp;

/**
 * A control of a page that is built at run time, such as a column of a grid whose columns depend
 * on the data. A field element carries its property and its layout; the whole element is kept in
 * the page cache between requests.
 */
public abstract class Element implements Serializable {
    protected final String name;
    protected final String caption;
    /** The field's property; an entry element has none. */
    protected DynamicProperty property;
    /**
     * The layout of the column: EntryElement.build reads its hidden flag and lock to show and
     * enable the column, and LongElement hands it out so callers can set it.
     */
    protected final FieldAp fieldAp = new FieldAp();

    /**
     * Leaves property null; only elements without a field of their own, such as EntryElement, use
     * this constructor.
     */
    protected Element(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    protected Element(String name, String caption, DynamicProperty property) {
        this(name, caption);
        // The property takes the element's name as its key and the caption as its display text, so
        // the registered field and the edit from getControl share one key.
        property.setName(name);
        property.setDisplayName(new LocaleString(caption));
        this.property = property;
    }

    public String getName() {
        return name;
    }

    /** The control that stands for this element on the view. */
    public Control getControl(IFormView view) {
        // A new edit is made on every call; the key and view are set here, so subclasses only
        // choose the edit type.
        FieldEdit edit = createEdit();
        edit.setKey(name);
        edit.setView(view);
        return edit;
    }

    /**
     * Fallback for subclasses that do not override it: a plain FieldEdit.
     */
    protected FieldEdit createEdit() {
        return new FieldEdit();
    }
}
