package kd.bos.entity.report;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ReportQueryParam {
    private final FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }
}
