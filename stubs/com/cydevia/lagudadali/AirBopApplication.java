package com.cydevia.lagudadali;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's base Application class (the push service is not
 * available here). It adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
