package kd.bos.entity.property;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DateProp extends DateTimeProp {
}
