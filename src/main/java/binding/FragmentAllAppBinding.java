/*
 * Keeps the list, its empty placeholder and its progress bar, each found once by id under the
 * given root, so the list screen can reach them as fields.
 */
package binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.soltara.security.applock.R;

/** The views of layout fragment_list_all_app (whose root's tag names this class). */
public class FragmentAllAppBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;
    public final View emptyView;
    public final ProgressBar progressBar;

    public FragmentAllAppBinding(View root) {
        super(root);
        recyclerView = root.findViewById(R.id.recyclerView);
        emptyView = root.findViewById(R.id.emptyView);
        progressBar = root.findViewById(R.id.progressBar);
    }
}
