package kd.bos.entity.filter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum SortType {
    ASC, DESC
}
