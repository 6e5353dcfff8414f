package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.stub.Host;

/**
 * Stand-in for the platform's service dispatcher: written from the project's calls only. The
 * service named by a call is found in the host settings (service.NAME=class) and its method of that
 * name and argument count is called in this JVM.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // cloudId and appId are ignored and the service is found by its name alone, unlike the
        // platform, which looks it up under the named cloud and app.
        return invoke(serviceName, methodName, params);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        // factoryQualifiedPrefix and appId are ignored in the same way, and only serviceName picks
        // the class.
        return invoke(serviceName, methodName, params);
    }

    private static Object invoke(String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        String cls = Host.get("service." + serviceName);
        if (cls == null) {
            throw new IllegalStateException("no service " + serviceName);
        }
        try {
            Class<?> type = Class.forName(cls);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("service " + serviceName + " has no method " + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
