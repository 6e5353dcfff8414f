/*
 * Immutable holder of one gantt bar label's settings: every value is a string fixed in the
 * constructor and read through getters.
 */
package kd.mpscmm.gantt.model;

/**
 * One label shown on a gantt bar: the field flag and its name, label type, format, connector,
 * position, and the view it belongs to.
 */
public class GanttLabel {
    private final String flag;
    private final String name;
    private final String type;
    private final String format;
    private final String connector;
    private final String position;
    private final String cviewalias;
    private final String cviewid;

    /**
     * Arguments are stored as given, with no null check, in the order flag, name, type, format,
     * connector, position, cviewalias, cviewid; since all of them are strings, swapped arguments
     * still compile.
     */
    public GanttLabel(String flag, String name, String type, String format, String connector, String position, String cviewalias, String cviewid) {
        this.flag = flag;
        this.name = name;
        this.type = type;
        this.format = format;
        this.connector = connector;
        this.position = position;
        this.cviewalias = cviewalias;
        this.cviewid = cviewid;
    }

    public String getFlag() {
        return flag;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFormat() {
        return format;
    }

    public String getConnector() {
        return connector;
    }

    public String getPosition() {
        return position;
    }

    public String getCviewalias() {
        return cviewalias;
    }

    public String getCviewid() {
        return cviewid;
    }
}
