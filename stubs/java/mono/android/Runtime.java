// Stand-in for the Mono for Android runtime (a host program): binds a Java class to the managed
// type that implements its native methods. Here it only records the binding.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
    static final Map<Class<?>, String> registered = new ConcurrentHashMap<>();

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
        registered.put(javaClass, managedType);
        android.util.Log.i("mono", "register " + managedType + " for " + javaClass.getName());
    }
}
