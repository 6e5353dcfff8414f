package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's JSON serializer, over fastjson. */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        return (T) JSON.parseObject(json, type);
    }
}
