package com.belvitro.view.state;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bignerdranch.android.multiselector.MultiSelector;

/**
 * A view holder whose activation follows a {@link MultiSelector}; its id is its adapter position.
 */
public abstract class ViewDelegate extends RecyclerView.ViewHolder implements StateTarget {
    protected final View view;

    public ViewDelegate(View view, MultiSelector selector) {
        super(view);
        this.view = view;
    }

    @Override
    public final int getViewId() {
        return getAdapterPosition();
    }
}
