// Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime is not served here):
// only the root view, which the fragments read with getRoot().
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
