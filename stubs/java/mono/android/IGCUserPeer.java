// Stand-in for the Mono for Android runtime (a host program): the interface by which the
// runtime keeps Java objects alive for their managed peers.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
