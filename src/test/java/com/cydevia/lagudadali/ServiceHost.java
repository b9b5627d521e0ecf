package com.cydevia.lagudadali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's started services under Robolectric: one instance per
 * service class, created on its first intent and handed every intent the app starts.
 * Use one ServiceHost per test (or per app run) and destroyAll() at its end.
 */
public class ServiceHost {

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** The running instance of cls, created (onCreate) if it is not running yet. */
    public <T extends Service> T get(Class<T> cls) {
        return cls.cast(controller(cls).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).create();
            running.put(cls.getName(), controller);
        }
        return controller;
    }

    /** Hands each intent started so far (startService / startForegroundService) to its service; returns how many. */
    public int deliver() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) continue;
            try {
                controller(Class.forName(component.getClassName()).asSubclass(Service.class))
                        .withIntent(intent).startCommand(0, ++startId);
                count++;
            } catch (ClassNotFoundException e) {
                throw new AssertionError("No service " + component.getClassName(), e);
            }
        }
        return count;
    }

    /** Delivers started intents and runs the main looper (local broadcasts, AsyncTask results) until done holds; fails after 10 s. */
    public void await(BooleanSupplier done) {
        for (int round = 0; ; round++) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (round > 1000) throw new AssertionError("Timed out waiting for the services");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Destroys the running instance of cls (onDestroy), as the system does when it stops it. */
    public void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls.getName());
        if (controller != null) controller.destroy();
    }

    /** Destroys every running service; call it when the test ends, as static receivers outlive the test's app. */
    public void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }
}
