/*
 * Runs the app under Robolectric and prints what a screen shows. It builds the first class of
 * R.array.activity_000_classes, or the one named by -Dscreen, after wiring each non-IntentService
 * service so binds reach a live instance. It then idles and runs started intents until none
 * remain, prints the title and visible texts depth first, and with -Dpng renders the window at
 * 480x800. Native graphics mode lets drawing produce real pixels.
 */
package com.mivorio.dev546104.app972790;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric, its host here: builds the launcher (or the screen named by
 * -Dscreen=ClassName), prints the texts it shows and, with -Dpng=file.png, saves a picture of it.
 * Run: mvn -q test -Dtest=LaunchApp [-Dscreen=Audio531908] [-Dpng=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        String[] screens = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
        String screen = System.getProperty("screen", "");
        // -Dscreen takes a simple class name; the package is added in front.
        String name = screen.isEmpty() ? screens[0] : LaunchApp.class.getPackage().getName() + "." + screen;
        Application app = RuntimeEnvironment.getApplication();
        // The app's own services run as the system would run them: bound ones answer bindService,
        // started ones get each intent.
        Map<String, Service> services = new HashMap<>();
        // GET_SERVICES fills in the services the manifest declares.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
            // IntentServices are not kept here; the loop below builds a fresh one for each intent.
            if (!IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.setupService(type);
                services.put(info.name, service);
                ComponentName component = new ComponentName(app, type);
                // An explicit bind to this class gets the instance's binder.
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, service.onBind(null));
                // The player is bound with an action of its own: it answers every other bind.
                if (type == AudioService.class)
                    shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null));
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
        for (Intent intent; ; ) {
            // Idles before each poll so work posted by the screen or the last service has recorded
            // its starts. The loop ends only when the queue is empty.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(app).getNextStartedService()) == null)
                break;
            String service = intent.getComponent().getClassName();
            // Classes not in the map are IntentServices; they handle the intent and are left
            // undestroyed.
            if (!services.containsKey(service))
                Robolectric.buildIntentService(Class.forName(service).asSubclass(IntentService.class), intent).create().handleIntent();
            else if (intent.getAction() != null) // Robolectric lists binds among the starts; the cache's bind has no action
                services.get(service).onStartCommand(intent, 0, 1);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        String png = System.getProperty("png", "");
        if (!png.isEmpty()) {
            // Exact specs force the 480x800 size; measure and layout must come before draw.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof WebView)
            System.out.println("  [page " + ((WebView) view).getUrl() + "]");
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
