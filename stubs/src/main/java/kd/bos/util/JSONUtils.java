package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's JSON helper: plain Java maps and lists, read by fastjson. */
public class JSONUtils {
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        Object value = plain(JSON.parse(json));
        return type.isInstance(value) ? (T) value : JSON.parseObject(json, type);
    }

    private static Object plain(Object o) {
        if (o instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> map.put(String.valueOf(k), plain(v)));
            return map;
        }
        if (o instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) o).forEach(v -> list.add(plain(v)));
            return list;
        }
        return o;
    }
}
