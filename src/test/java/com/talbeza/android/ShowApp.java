package com.talbeza.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts the program" under Robolectric: launches the manifest's launcher activity (or the activity
 * named by -Dshow.activity=<class>), prints its view tree and saves a PNG of its window. Not a *Test,
 * so a plain `mvn test` skips it; run with mvn -B test -Pshow
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {

    @Test
    public void show() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // the store API stand-in, where the app's server setting (R.string.protocol, R.string.domain) points
        storeserver.StoreServer.start(storeserver.StoreServer.DEFAULT_PORT);
        // the store app's billing service stand-in, bound by the in-app billing action (unpaid unless a test sets it)
        com.android.vending.billing.BillingStandIn.register(RuntimeEnvironment.getApplication());
        String named = System.getProperty("show.activity", "");
        Intent launch = named.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, named);
        if (launch == null) throw new AssertionError("no launcher activity in the manifest");
        System.out.println("== launcher: " + launch.getComponent().getClassName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();
        // A screen that hands on to another and finishes (the launcher starts the store) is followed to
        // the screen it lands on.
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("== started: " + cls.getName());
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Work the screen starts off the main thread (the bookshelf's first sync on the sync
        // scheduler's worker, the lists' loads) posts its results to the main looper: let it land.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== view tree (" + root.getWidth() + "x" + root.getHeight() + " px)");
        dump(root, 0);

        File dir = new File(System.getProperty("showapp.dir", "target/showapp"));
        dir.mkdirs();
        File png = new File(dir, cls.getSimpleName() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath() + " (" + png.length() + " bytes)");
    }

    private static void dump(View v, int depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" \"").append(t).append('"');
        }
        if (v.getVisibility() != View.VISIBLE) sb.append(v.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
