package kd.bos.dataentity.metadata;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IDataEntityType {
    String getName();
}
