// Stand-in for the Mono for Android runtime (a host program): creates the managed peer of a Java
// object. Here it only logs the activation.
package mono.android;

import java.util.Arrays;

public final class TypeManager {
    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] arguments) {
        android.util.Log.i("mono", "activate " + managedType + " (" + signature + ") " + Arrays.toString(arguments));
    }
}
