package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IFieldHandle {
    LocaleString getDisplayName();
}
