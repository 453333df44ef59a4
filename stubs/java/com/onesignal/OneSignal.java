// Stand-in for the OneSignal push service client. The real service gets its ids from its servers;
// this plain stand-in makes one player id per process and has no registration id.
package com.onesignal;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OneSignal {

    private static final String PLAYER_ID = UUID.randomUUID().toString();

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /**
     * Hands the ids to the handler on the main thread, after this call has returned.
     */
    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(PLAYER_ID, null);
            }
        });
    }
}
