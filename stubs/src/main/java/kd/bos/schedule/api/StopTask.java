package kd.bos.schedule.api;

import kd.bos.exception.KDException;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface StopTask {
    void stop() throws KDException;
}
