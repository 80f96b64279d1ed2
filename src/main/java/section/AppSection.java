package section;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltara.security.applock.R;

import java.util.List;

import model.AppEntry;

/**
 * A titled block of app rows. It keeps the list it is given, so the owner's later changes to that
 * list show on the next refresh. Each row shows the icon, the label and a switch that is on while
 * the entry's {@code locked} flag is set; flipping the switch reports the new switch state.
 */
public class AppSection {

    public interface AppToggleListener {
        void onToggled(AppEntry app, boolean checked);

        void onPositionChanged(int position);
    }

    private final String title;
    private final List<AppEntry> list;
    private final AppToggleListener listener;

    /** The rows are drawn with their parent's context; {@code context} is not needed for that. */
    public AppSection(String title, List<AppEntry> list, Context context, AppToggleListener listener) {
        this.title = title;
        this.list = list;
        this.listener = listener;
    }

    public int size() {
        return list.size();
    }

    public void bindHeader(View header) {
        ((TextView) header).setText(title);
    }

    public void bindItem(View row, int index) {
        AppEntry app = list.get(index);
        ((ImageView) row.findViewById(R.id.app_icon)).setImageDrawable(app.icon);
        ((TextView) row.findViewById(R.id.app_label)).setText(app.label);
        CompoundButton lock = row.findViewById(R.id.app_switch);
        lock.setChecked(app.locked);
        lock.setOnClickListener(v -> {
            listener.onToggled(app, lock.isChecked());
            // The switch shows the outcome: it springs back when the listener did not take the change.
            lock.setChecked(app.locked);
        });
    }
}
