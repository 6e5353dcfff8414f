/*
 * Immutable holder for the starting filter of the data filter dialog; both values are set once in
 * the constructor and are only read afterwards.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

/**
 * The filter a data-range dialog opens with: the FilterCondition JSON and its text, either may be
 * null.
 */
public class FilterParams {
    private final String filterJson;
    private final String filterDesc;

    public FilterParams(String filterJson, String filterDesc) {
        this.filterJson = filterJson;
        this.filterDesc = filterDesc;
    }

    public String getFilterJson() {
        return filterJson;
    }

    public String getFilterDesc() {
        return filterDesc;
    }
}
