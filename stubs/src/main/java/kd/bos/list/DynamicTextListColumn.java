package kd.bos.list;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicTextListColumn extends ListColumn {
    public DynamicTextListColumn(String key) {
        super(key, key);
    }
}
