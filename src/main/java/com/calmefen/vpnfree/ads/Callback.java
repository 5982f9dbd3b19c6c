package com.calmefen.vpnfree.ads;

/** Told when the user's step (such as confirming a connection) is done. */
public interface Callback {
    /**
     * MainActivityNavDrawer goes on with the selected server's connection here.
     */
    void onFinished();
}
