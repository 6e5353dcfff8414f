package kd.bos.schedule.api;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum JobType {
    REALTIME, BIZ
}
