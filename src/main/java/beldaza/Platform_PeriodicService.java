/*
 * Runs an Android Service whose bind, create, start-command and destroy callbacks are each handed,
 * with their arguments unchanged, to a native method implemented by a managed Mono type. The
 * static block registers those natives with the Mono runtime when the class loads. The constructor
 * then activates the managed peer. The reference-list pair keeps Java objects reachable on behalf
 * of the managed side.
 */
package beldaza;

public class Platform_PeriodicService
	extends android.app.Service
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is native name, JNI signature and managed handler lookup, separated by
		// colons; names and signatures must match the native declarations below for the runtime to
		// bind them.
		__md_methods = 
			"n_onBind:(Landroid/content/Intent;)Landroid/os/IBinder;:GetOnBind_Landroid_content_Intent_Handler\n" +
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_onStartCommand:(Landroid/content/Intent;II)I:GetOnStartCommand_Landroid_content_Intent_IIHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"";
		mono.android.Runtime.register ("FieldForce.Droid.Core.Platform+PeriodicService, FieldForce.Droid", Platform_PeriodicService.class, __md_methods);
	}

	public Platform_PeriodicService ()
	{
		super ();
		// Activation runs only for this exact class, so a Java subclass instance does not create
		// the managed peer here.
		if (getClass () == Platform_PeriodicService.class)
			mono.android.TypeManager.Activate ("FieldForce.Droid.Core.Platform+PeriodicService, FieldForce.Droid", "", this, new java.lang.Object[] {  });
	}


	public android.os.IBinder onBind (android.content.Intent intent)
	{
		return n_onBind (intent);
	}

	private native android.os.IBinder n_onBind (android.content.Intent intent);


	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();


	/**
	 * Android uses the int returned from the managed side as the service's start mode.
	 */
	public int onStartCommand (android.content.Intent intent, int flags, int startId)
	{
		return n_onStartCommand (intent, flags, startId);
	}

	private native int n_onStartCommand (android.content.Intent intent, int flags, int startId);


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();

	/**
	 * Allocated on first add; each added object stays strongly reachable from this peer until the
	 * list is cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing keeps the list allocated, and does nothing if no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
