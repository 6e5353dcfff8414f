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
}
