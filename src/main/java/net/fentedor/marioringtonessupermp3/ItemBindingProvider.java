package net.fentedor.marioringtonessupermp3;

import android.content.Context;

/**
 * Supplies a dashboard's tiles: the class each tile opens and how a tile is bound.
 */
public interface ItemBindingProvider {

    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
