package kd.bos.form.control;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class Vector extends Button {
}
