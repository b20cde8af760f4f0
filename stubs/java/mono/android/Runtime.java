// Stand-in for the Mono for Android runtime (a host program): binds a Java class to the managed
// type that implements its native methods. Here it only logs the binding.
package mono.android;

public final class Runtime {
    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
        android.util.Log.i("mono", "register " + managedType + " for " + javaClass.getName());
    }
}
