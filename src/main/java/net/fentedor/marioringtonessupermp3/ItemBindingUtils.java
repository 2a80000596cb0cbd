package net.fentedor.marioringtonessupermp3;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes a tile's binding and fills it.
 */
public interface ItemBindingUtils {

    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * aspectRatio is the tile image's width:height, e.g. "16:9".
     */
    void bind(ViewDataBinding binding, String title, String aspectRatio);
}
