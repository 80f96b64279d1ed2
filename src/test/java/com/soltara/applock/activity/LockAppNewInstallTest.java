/*
 * Covers the prompt opened for a newly installed package. It reads the package from the
 * install_app extra and names the app by its label in the question. OK locks the package through
 * AppLockUtils and Cancel leaves it unlocked; the activity finishes either way. A package the
 * package manager cannot resolve is named "(unknown)".
 */
package com.soltara.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.soltara.security.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import utils.AppLockUtils;

@RunWith(RobolectricTestRunner.class)
public class LockAppNewInstallTest {
    private static final String PKG = "com.example.notes";
    private Context context;

    @Before
    public void installApp() {
        context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // nonLocalizedLabel gives the package manager a fixed label, so the prompt's question ends
        // in " Notes ?".
        info.applicationInfo.nonLocalizedLabel = "Notes";
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    private LockAppNewInstall prompt(String pkg) {
        // newIntent builds the activity's intent, and the package is added under install_app, the
        // same extra the service passes when it starts this prompt.
        Intent intent = LockAppNewInstall.newIntent(context).putExtra("install_app", pkg);
        return Robolectric.buildActivity(LockAppNewInstall.class, intent).setup().get();
    }

    @Test
    public void okLocksTheNewApp() {
        LockAppNewInstall activity = prompt(PKG);
        TextView text = activity.findViewById(R.id.text_content);
        // The question is the lock_new_app string, then a space, the app label and " ?".
        assertEquals(activity.getString(R.string.lock_new_app) + " Notes ?", text.getText().toString());

        activity.findViewById(R.id.ok_btn).performClick();
        assertTrue(AppLockUtils.isLocked(context, PKG));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelLeavesItUnlocked() {
        LockAppNewInstall activity = prompt(PKG);
        activity.findViewById(R.id.cancel_btn).performClick();
        assertFalse(AppLockUtils.isLocked(context, PKG));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownPackageIsNamedUnknown() {
        // This package is never installed, so no label can be found and the text ends with the
        // unknown placeholder.
        TextView text = prompt("com.example.missing").findViewById(R.id.text_content);
        assertTrue(text.getText().toString().endsWith("(unknown) ?"));
    }
}
