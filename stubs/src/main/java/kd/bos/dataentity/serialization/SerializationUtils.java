package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
