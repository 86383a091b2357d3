package com.eltedex.rtpi.gcm;

/**
 * Told on the main thread whether a GCM registration id is stored and ready to send.
 */
public interface PostRegisterRunnable {
    void run(boolean isRegistrationIdReady);
}
