/*
 * Mutable bean that is serialized with fastjson before it reaches the field-tree picker, so its
 * getter and setter pairs define the JSON keys.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

import java.util.HashSet;
import java.util.Set;

/**
 * What the field-tree picker offers: only the include nodes (all when empty), never the exclude
 * nodes, with the selected nodes ticked; one or several picks; full or short captions.
 */
public class TreeNodeParams {
    /**
     * The three sets start empty rather than null, so callers can add to them directly, though a
     * setter can still replace one with null.
     */
    private Set<String> includeNodes = new HashSet<>();
    private Set<String> excludeNodes = new HashSet<>();
    private Set<String> selectedNodes = new HashSet<>();
    /**
     * Single pick by default, since a boolean field starts as false.
     */
    private boolean multi;
    /**
     * Full captions stay on unless a caller turns them off.
     */
    private boolean displayFullText = true;

    public Set<String> getIncludeNodes() {
        return includeNodes;
    }

    public void setIncludeNodes(Set<String> includeNodes) {
        this.includeNodes = includeNodes;
    }

    public Set<String> getExcludeNodes() {
        return excludeNodes;
    }

    public void setExcludeNodes(Set<String> excludeNodes) {
        this.excludeNodes = excludeNodes;
    }

    public Set<String> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(Set<String> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isDisplayFullText() {
        return displayFullText;
    }

    public void setDisplayFullText(boolean displayFullText) {
        this.displayFullText = displayFullText;
    }
}
