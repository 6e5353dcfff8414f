package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
        setCustomParam("filter", queryParam.getFilter().toString());
    }
}
