package kd.bos.dataentity.entity;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface ILocaleString {
    String getLocaleValue();
}
