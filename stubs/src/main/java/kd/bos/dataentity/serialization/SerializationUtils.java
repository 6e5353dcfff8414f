package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's JSON serialization, over fastjson. */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
