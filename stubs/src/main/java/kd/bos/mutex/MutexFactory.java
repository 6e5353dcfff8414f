package kd.bos.mutex;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class MutexFactory {
    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
