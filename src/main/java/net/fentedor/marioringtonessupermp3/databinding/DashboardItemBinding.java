/*
 * Inflates the dashboard tile layout and keeps typed references to its root, image and title
 * views. The only way to get one is inflate(), since the constructor is private.
 */
package net.fentedor.marioringtonessupermp3.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.fentedor.marioringtonessupermp3.AspectRatioImageView;
import net.fentedor.marioringtonessupermp3.R;

/**
 * Binding of layout/dashboard_item.xml, written by hand in the shape the data-binding compiler
 * gives it: one field per view with an id.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        super(root);
        // The inflated root is itself the layout's ConstraintLayout, so it is cast directly rather
        // than found by id.
        itemRoot = (ConstraintLayout) root;
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false: the parent only supplies layout params, and the caller adds the
        // view to it.
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, false));
    }
}
