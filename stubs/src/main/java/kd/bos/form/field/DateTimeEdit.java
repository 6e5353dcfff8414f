package kd.bos.form.field;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DateTimeEdit extends DateEdit {
}
