package kd.bos.cache;

import java.util.function.Supplier;

/**
 * Stand-in for the platform's per-request cache: written from the project's calls only. Every
 * console command is one request, so the value is worked out at each call.
 */
public class ThreadCache {
    public static <T> T get(Object key, Supplier<T> supplier) {
        return supplier.get();
    }
}
