// Stand-in for the managed (Mono for Android) peers of the app's Java types: the host program's
// side of every n_* native method. It logs each forwarded call with its arguments (tag "mono") and
// keeps the calls in order so that a run can show what reached the managed side.
package mono.android;

import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ManagedPeer {
    /** One forwarded call: the Java object, the native method's name and its arguments. */
    public static final class Call {
        public final Object peer;
        public final String method;
        public final List<Object> arguments;

        Call(Object peer, String method, Object[] arguments) {
            this.peer = peer;
            this.method = method;
            this.arguments = Collections.unmodifiableList(Arrays.asList(arguments));
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

    private ManagedPeer() {
    }

    public static void forward(Object peer, String method, Object... arguments) {
        calls.add(new Call(peer, method, arguments));
        Log.i("mono", peer.getClass().getSimpleName() + "." + method + Arrays.deepToString(arguments));
    }
}
