package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent();

    Class<?> getPropertyType();

    String getAlias();

    Object getDefaultValue();

    int getOrdinal();

    default Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).get(getName());
    }

    default void setValue(Object dataEntity, Object value) {
        ((kd.bos.dataentity.entity.DynamicObject) dataEntity).set(getName(), value);
    }


}
