/*
 * Receives a dashboard tile tap with the tapped view and its holder.
 */
package net.fentedor.marioringtonessupermp3;

import android.view.View;

public interface OnDashboardItemClickListener {

    void onItemClick(View view, DashboardViewHolder viewHolder);
}
