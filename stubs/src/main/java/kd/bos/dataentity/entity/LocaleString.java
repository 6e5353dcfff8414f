package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(LANG);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
