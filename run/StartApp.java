import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltara.security.applock.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric, the Android host here, from its launcher activity and walks it
 * as a new user would: splash, intro (Next until the setup), setup (a passcode), main. It prints
 * what each screen it reaches shows. Run it with the command in README.md; it is a start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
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
        show(next(500));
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
