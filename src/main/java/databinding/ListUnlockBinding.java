/*
 * Keeps the locked-apps list, its empty placeholder and its progress bar, each found once by id
 * under the given root, so that screen can reach them as fields.
 */
package databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.soltara.security.applock.R;

/** The views of layout fragment_list_unlock (whose root's tag names this class). */
public class ListUnlockBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final View emptyView;
    public final ProgressBar progressBar;

    public ListUnlockBinding(View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recyclerView);
        emptyView = root.findViewById(R.id.emptyView);
        progressBar = root.findViewById(R.id.progressBar);
    }
}
