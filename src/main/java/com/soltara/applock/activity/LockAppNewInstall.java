/*
 * Asks whether a newly installed app should be locked. The launching intent carries the package
 * name under "install_app", and the prompt shows that app's label highlighted. OK marks the
 * package as locked through AppLockUtils, while Cancel only closes the prompt.
 */
package com.soltara.applock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.soltara.security.applock.R;

import utils.AppLockUtils;

public class LockAppNewInstall extends FragmentActivity implements View.OnClickListener {
    public String packageName;
    public TextView textContent;

    /**
     * NEW_TASK allows starting from a non-activity context, and MULTIPLE_TASK lets each prompt
     * open in a task of its own.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, LockAppNewInstall.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public final void init() {
        textContent = findViewById(R.id.text_content);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);

        showInstallPrompt();
    }

    public final void showInstallPrompt() {
        final PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // A missing or unknown package leaves applicationInfo null, and the prompt then names
        // "(unknown)".
        final String appName = (String) (applicationInfo != null ? pm.getApplicationLabel
                (applicationInfo) : "(unknown)");

        // The label is HTML-escaped before it goes into the markup, so characters such as < or &
        // in an app name show as text.
        String prompt = getString(R.string.lock_new_app) + " " + "<font color='#12AA53'>" + TextUtils.htmlEncode(appName) + "</font>" + " ?";
        textContent.setText(Html.fromHtml(prompt));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok_btn:
                // setLocked is skipped when the package is already locked; both buttons close the
                // prompt.
                if (!AppLockUtils.isLocked(getApplicationContext(), packageName)) {
                    AppLockUtils.setLocked(getApplicationContext(), packageName, true);

                }
                finish();
                break;
            case R.id.cancel_btn:
                finish();
                break;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is left unspecified on API 26 only.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Read before init, because showInstallPrompt looks this package up.
        packageName = getIntent().getStringExtra("install_app");
        setContentView(R.layout.lock_screen_super);
        init();
    }
}
