package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FieldProp extends DynamicProperty implements IFieldHandle {

}
