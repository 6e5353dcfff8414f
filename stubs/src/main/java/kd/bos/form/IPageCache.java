package kd.bos.form;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();
}
