package com.cydevia.lagudadali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's started services under Robolectric: one instance per
 * service class, created on its first intent and handed every intent the app starts.
 * Use one ServiceHost per test (or per app run) and destroyAll() at its end.
 */
public class ServiceHost {

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private int startId;

    /** Lets the app bind its service with this intent: it gets the service's onBind binder, and no start. */
    public void bind(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), get(cls).onBind(intent));
        binds.add(intent);
    }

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

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("No service " + intent.getComponent().getClassName(), e);
        }
    }

    /**
     * Hands each intent started so far (startService / startForegroundService) to its service; returns how many.
     * Robolectric lists the intents bound with among the started ones too: those given to bind() are skipped.
     */
    public int deliver() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null || binds.stream().anyMatch(intent::filterEquals)) continue;
            controller(serviceClass(intent)).withIntent(intent).startCommand(0, ++startId);
            count++;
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

    /** Delivers and runs the main looper until rounds rounds of 20 ms in a row found nothing to deliver. */
    public void settle(int rounds) {
        for (int quiet = 0; quiet < rounds; ) {
            quiet = (deliver() > 0) ? 0 : quiet + 1;
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Records the local broadcasts prefix + name (CATEGORY_DEFAULT) into the returned list, until destroyAll(). */
    public List<Intent> listen(String prefix, String... names) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return heard;
    }

    /** Destroys the running instance of cls (onDestroy), as the system does when it stops it. */
    public void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls.getName());
        if (controller != null) controller.destroy();
    }

    /** Destroys every running service and stops listening; call it when the test ends, as static receivers outlive the test's app. */
    public void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }
}
