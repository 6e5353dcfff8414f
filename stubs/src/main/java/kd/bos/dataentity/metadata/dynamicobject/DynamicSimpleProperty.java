package kd.bos.dataentity.metadata.dynamicobject;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class DynamicSimpleProperty extends DynamicProperty {
}
