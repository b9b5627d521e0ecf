package com.cydevia.lagudadali;

import android.app.Application;
import android.content.Intent;

/**
 * Starts the app's background services when the application is created.
 */
final class StartupServices {

    static void start(Application application) {
        application.startService(new Intent("com.cydevia.lagudadali.AudioCache.action.START", null,
                application, AudioCacheService.class));
    }
}
