package kd.bos.metadata.entity.commonfield;

/** Stand-in for the platform's designer class of this name: written from the project's calls only. */
public class DateRangeField extends Field {
    private String startDateFieldKey;
    private String endDateFieldKey;
    private String startDateFieldName;
    private String endDateFieldName;

    public void setStartDateFieldKey(String key) {
        this.startDateFieldKey = key;
    }

    public void setEndDateFieldKey(String key) {
        this.endDateFieldKey = key;
    }

    public void setStartDateFieldName(String name) {
        this.startDateFieldName = name;
    }

    public void setEndDateFieldName(String name) {
        this.endDateFieldName = name;
    }
}
