/*
 * Static lookup tables for copying a gantt data source's entries to another source: which entries
 * take part, which sub-entries each has, and which fields identify a row. The lists come from
 * Arrays.asList and so have a fixed size, and the maps are filled once in the static block.
 */
package kd.mpscmm.common.consts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of a gantt data source (msplan_gantt_source) that can be synchronised to other data
 * sources: their sub-entries, the key fields that match a row to a target row, and the fields never
 * copied.
 */
public class SyncDataSourceConst {
    public static final List<String> ENTRYNAMELIST = Arrays.asList("crossset", "entityfilter", "highlightgroupentry", "colorentryentity");

    /**
     * Maps an entry name to its sub-entry names; only crossset and entityfilter have sub-entries,
     * so a lookup for the other two entries returns null.
     */
    public static final Map<String, List<String>> map = new HashMap<>();

    /**
     * Every entry of ENTRYNAMELIST has exactly one key field here; for example, a
     * highlightgroupentry row is matched by its groupname.
     */
    public static final Map<String, List<String>> filedMap = new HashMap<>();

    /**
     * Leaving id and seq out means a row that is copied over keeps its own primary key and
     * position in the target.
     */
    public static final List<String> noSetFileds = Arrays.asList("id", "seq");

    static {
        map.put("crossset", Arrays.asList("crosscontententry", "crossmoveentry", "crossiconset"));
        map.put("entityfilter", Arrays.asList("subentryentity"));
        filedMap.put("crossset", Arrays.asList("crossentity"));
        filedMap.put("entityfilter", Arrays.asList("filterentity"));
        filedMap.put("highlightgroupentry", Arrays.asList("groupname"));
        filedMap.put("colorentryentity", Arrays.asList("colorconditon"));
    }
}
