package kd.bos.form.control.events;

import java.util.EventObject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TreeNodeEvent extends EventObject {
    private Object parentNodeId;
    private Object nodeId;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }
}
