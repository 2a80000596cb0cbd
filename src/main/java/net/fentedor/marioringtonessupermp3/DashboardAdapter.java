/*
 * Feeds a dashboard RecyclerView one tile per class name from the provider, pairing each position
 * with the title at the same index of activity_000_titles. Both arrays are loaded when the adapter
 * is attached, and every tile's view holder forwards taps to the one shared listener.
 */
package net.fentedor.marioringtonessupermp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * One tile per class name of the provider, titled from activity_000_titles. The item id is the
 * position, so ids differ between tiles.
 */
public class DashboardAdapter extends RecyclerView.Adapter<DashboardViewHolder> {
    private final OnDashboardItemClickListener listener;
    private final ItemBindingProvider provider;
    private final String aspectRatio;
    /**
     * Empty until onAttachedToRecyclerView, so the list shows no tiles before the adapter is
     * attached.
     */
    private String[] classNames = new String[0];
    private String[] titles;

    /**
     * aspectRatio is the tile image's width:height, e.g. "16:9".
     */
    public DashboardAdapter(OnDashboardItemClickListener listener, ItemBindingProvider provider, String aspectRatio) {
        this.listener = listener;
        this.provider = provider;
        this.aspectRatio = aspectRatio;
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Context context = recyclerView.getContext();
        classNames = provider.getClassNamesArray(context);
        // Titles are matched to class names by index, so this array needs at least as many entries
        // as classNames or binding a later tile throws ArrayIndexOutOfBoundsException.
        titles = context.getResources().getStringArray(R.array.activity_000_titles);
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every tile gets a binding from the provider and the same listener; which tile was tapped
        // is read later from the holder.
        return new DashboardViewHolder(provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent), listener);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder holder, int position) {
        provider.getItemBindingUtils().bind(holder.binding, titles[position], aspectRatio);
    }
}
