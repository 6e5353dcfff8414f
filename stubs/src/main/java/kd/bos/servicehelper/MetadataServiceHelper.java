package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
