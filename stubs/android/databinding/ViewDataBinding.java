/*
 * Stand-in for the data-binding runtime's android.databinding.ViewDataBinding, which no registry
 * serves at any version. It holds only what the hand-written bindings use: their root view.
 */
package android.databinding;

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
