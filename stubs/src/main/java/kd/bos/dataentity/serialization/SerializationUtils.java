package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

/** Stand-in for the platform's serialization helper: JSON over fastjson, Base64 over Java serialization. */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String s, Class<T> type) {
        return JSON.parseObject(s, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String s, Class<?> type) {
        return (List<T>) JSON.parseArray(s, type);
    }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String s) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
