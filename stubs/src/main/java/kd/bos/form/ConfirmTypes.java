package kd.bos.form;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum ConfirmTypes {
    Default, Save
}
