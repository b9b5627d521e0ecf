package com.cydevia.lagudadali;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as its host: the application from the manifest, the launcher
 * activity, the services it starts and binds, media info for MediaPlayer. Then it writes
 * target/screenshot.png and prints the screen's visible text.
 * Run: mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Gives every data source 3 minutes of media, and the services their binders. */
    static ServiceHost host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ServiceHost host = new ServiceHost();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), host.get(AudioCacheService.class).onBind(cacheIntent));
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio,
                host.get(AudioService.class).onBind(new Intent()));
        return host;
    }

    /** Opens the manifest's launcher activity and lets the app settle. */
    static ActivityController<? extends Activity> launch(ServiceHost host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        settle(host, 25);
        return controller;
    }

    /** Robolectric lists the intents the app binds with among the started ones: the system starts none. */
    static int deliver(ServiceHost host) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            boolean cacheBind = intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName());
            if (!cacheBind && !AudioService.ACTION_START.equals(intent.getAction())) started.add(intent);
        }
        for (Intent intent : started) app.startService(intent);
        return host.deliver();
    }

    /** Runs the services' work and the main looper until done holds. */
    static void await(ServiceHost host, BooleanSupplier done) {
        for (int round = 0; !done.getAsBoolean(); round++) {
            if (round > 500) throw new AssertionError("Timed out");
            deliver(host);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the services' work and the main looper until nothing is left to do. */
    static void settle(ServiceHost host) {
        settle(host, 5);
    }

    /** Settles once rounds rounds of 20 ms in a row found nothing to do. */
    static void settle(ServiceHost host, int rounds) {
        for (int quiet = 0; quiet < rounds; ) {
            quiet = deliver(host) > 0 ? 0 : quiet + 1;
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void visibleText(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0) {
            out.append(((TextView)view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) visibleText(((ViewGroup)view).getChildAt(i), out);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(host()).get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        visibleText(root, text);
        System.out.println("Screenshot: " + file.getAbsolutePath() + "\nVisible text:\n" + text);
    }
}
