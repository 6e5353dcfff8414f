package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
