package kd.bos.list;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class PictureColumnDesc extends ColumnDesc {
    public PictureColumnDesc(String key) {
        super(key);
    }
}
