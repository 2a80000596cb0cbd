/*
 * Inflates the dashboard tile layout and fills it with the title text and the image's width:height
 * ratio, which the ConstraintLayout applies when it measures the image.
 */
package net.fentedor.marioringtonessupermp3;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import net.fentedor.marioringtonessupermp3.databinding.DashboardItemBinding;

public class DashboardItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return DashboardItemBinding.inflate(inflater, parent);
    }

    @Override
    public void bind(ViewDataBinding binding, String title, String aspectRatio) {
        // The cast holds only for bindings made by inflate above; any other binding throws
        // ClassCastException.
        DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
        itemBinding.itemTitle.setText(title);
        ((ConstraintLayout.LayoutParams) itemBinding.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
    }
}
