import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltara.applock.service.AppLockServicePreLoLiPop;
import com.soltara.security.applock.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app under Robolectric, the Android host here, from its launcher activity and walks it
 * as a new user would: splash, intro (Next until the setup), setup (a passcode), main. It prints
 * what each screen it reaches shows. Run it with the command in README.md; it is a start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String NOTES = "com.example.notes";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The lists' background loads run in line, so each screen is printed once it has loaded.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        installNotes();
        Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show(splash);
        Activity intro = next(3000);
        idle(3000);
        while (intro.findViewById(R.id.setup_passcode) == null) {
            show(intro);
            intro.findViewById(R.id.btn_next).performClick();
            idle(500);
        }
        System.out.println("== SetupFragment");
        print(intro.findViewById(R.id.my_fragment), "  ");
        for (int i = 0; i < 2; i++) {
            ((TextView) intro.findViewById(R.id.setup_passcode)).setText("1234");
            intro.findViewById(R.id.setup_ok).performClick();
        }
        Activity main = next(500);
        show(main);
        lockNotesAndOpenIt(main);
    }

    /** A phone app the user can lock: "Notes", with a launcher entry and an icon. */
    private void installNotes() {
        ResolveInfo entry = new ResolveInfo();
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = NOTES;
        entry.activityInfo.name = NOTES + ".Main";
        entry.activityInfo.applicationInfo = new ApplicationInfo();
        entry.activityInfo.applicationInfo.packageName = NOTES;
        entry.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
        entry.activityInfo.applicationInfo.publicSourceDir = "/data/app/" + NOTES + ".apk";
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.applicationInfo = entry.activityInfo.applicationInfo;
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), entry);
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.BLUE);
        pm.setApplicationIcon(NOTES, new BitmapDrawable(app.getResources(), icon));
    }

    /**
     * The user grants the overlay and usage-access permissions the list asks for, locks Notes with
     * its switch, then opens Notes: the lock service covers it until the passcode set above.
     */
    private void lockNotesAndOpenIt(Activity main) {
        ShadowSettings.setCanDrawOverlays(true);
        Shadows.shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ViewGroup rows = main.findViewById(R.id.all_apps).findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.app_label);
            if (label != null && label.getText().toString().equals("Notes")) {
                rows.getChildAt(i).findViewById(R.id.app_switch).performClick();
            }
        }
        idle(500);
        System.out.println("-- after locking Notes");
        show(main);

        AppLockServicePreLoLiPop service = Robolectric.buildService(AppLockServicePreLoLiPop.class,
                Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Shadows.shadowOf(app.getSystemService(UsageStatsManager.class))
                .addEvent(NOTES, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(500);
        System.out.println("== Notes opened: lock overlay " + (service.lockShowing ? "shown" : "not shown"));
        print(service.lockLayout, "  ");
        for (char digit : "1234".toCharArray()) {
            service.lockLayout.findViewById(app.getResources().getIdentifier("key_" + digit, "id",
                    app.getPackageName())).performClick();
        }
        System.out.println("-- after entering 1234: lock overlay " + (service.lockShowing ? "shown" : "removed"));
    }

    /** Lets the timers and ad stand-ins run, then opens the screen the app started. */
    private Activity next(long millis) throws Exception {
        idle(millis);
        return open(Shadows.shadowOf(app).getNextStartedActivity());
    }

    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        // Off-screen views (the intro's other slides) are left out.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
