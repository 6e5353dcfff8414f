package kd.bos.entity.operate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OperationTypeCache {
    /** Operation types that change the stored entity; the others act on the form only. */
    private static final Set<String> ENTITY_TYPES = new HashSet<>(Arrays.asList("save", "submit", "unsubmit",
            "audit", "unaudit", "delete", "enable", "disable"));

    public static boolean isEntityOperation(String typeId) {
        return ENTITY_TYPES.contains(typeId);
    }
}
