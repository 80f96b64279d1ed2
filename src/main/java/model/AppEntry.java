package model;

import android.graphics.drawable.Drawable;

/**
 * One launcher app in the lists. {@code type} is 0 (advanced), 1 (system) or 2 (third-party).
 * {@code locked} is the all-apps list's flag and {@code unlocked} the locked-apps list's: they
 * mean opposite things and each list keeps its own. Equality is identity.
 */
public class AppEntry {
    public int type;
    public String packageName;
    public String label;
    public Drawable icon;
    public String versionName;
    public boolean isSystem;
    public boolean isAdvanced;
    public long firstInstallTime;
    public long apkSize;
    public String sectionTitle;
    public boolean firstInSection;
    public boolean locked;
    public boolean unlocked;
}
