/*
 * Routes each range callback of the adapter observer to the one abstract onChanged(), dropping
 * positions and counts, so a subclass writes only that method.
 */
package net.dorrobex.userapplication.util;

import android.support.v7.widget.RecyclerView;

/** Reports every change of an adapter's data through onChanged(). */
public abstract class AnyChangeDataObserver extends RecyclerView.AdapterDataObserver {
    @Override
    public abstract void onChanged();

    /**
     * The base class's payload variant calls this one, so it too ends in onChanged().
     */
    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        onChanged();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        onChanged();
    }
}
