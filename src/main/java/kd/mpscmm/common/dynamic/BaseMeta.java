/*
 * Base of the run-time column metas in this package: it only passes the constructor through to
 * Element and exposes the field property to classes of the same package, such as EntryEntityMeta
 * when it registers columns.
 */
package kd.mpscmm.common.dynamic;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.mpscmm.common.page.Element;

/**
 * A dynamic field of a page: its property and its control are built at run time; the meta is kept
 * in the page cache between requests.
 */
public abstract class BaseMeta extends Element {

    protected BaseMeta(String name, String caption, DynamicProperty property) {
        super(name, caption, property);
    }

    DynamicProperty property() {
        return property;
    }
}
