// Stand-in for the managed peer of Platform_PeriodicService in the Mono for Android host: each
// native method hands its call to ManagedPeer, which logs it. The managed service binds nothing
// and asks for no restart here.
package beldaza;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import mono.android.ManagedPeer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Platform_PeriodicService.class)
public class ShadowPlatform_PeriodicService {
    @RealObject
    private Platform_PeriodicService service;

    @Implementation
    protected IBinder n_onBind(Intent intent) {
        ManagedPeer.forward(service, "n_onBind", intent);
        return null;
    }

    @Implementation
    protected void n_onCreate() {
        ManagedPeer.forward(service, "n_onCreate");
    }

    @Implementation
    protected int n_onStartCommand(Intent intent, int flags, int startId) {
        ManagedPeer.forward(service, "n_onStartCommand", intent, flags, startId);
        return Service.START_NOT_STICKY;
    }

    @Implementation
    protected void n_onDestroy() {
        ManagedPeer.forward(service, "n_onDestroy");
    }
}
