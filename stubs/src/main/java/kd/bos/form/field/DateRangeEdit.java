package kd.bos.form.field;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public void setStartDateFieldKey(String key) {
        this.startDateFieldKey = key;
    }

    public void setEndDateFieldKey(String key) {
        this.endDateFieldKey = key;
    }
}
