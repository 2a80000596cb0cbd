/*
 * Wraps a tile's binding as a RecyclerView holder and passes clicks on the tile's root view to the
 * dashboard listener together with the holder itself.
 */
package net.fentedor.marioringtonessupermp3;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds a tile's binding and hands taps on the tile to the listener.
 */
public class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final ViewDataBinding binding;
    private final OnDashboardItemClickListener listener;

    public DashboardViewHolder(ViewDataBinding binding, OnDashboardItemClickListener listener) {
        super(binding.getRoot());
        this.binding = binding;
        this.listener = listener;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Passing the holder lets the listener ask it for the tile's current adapter position.
        listener.onItemClick(view, this);
    }
}
