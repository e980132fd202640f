/*
 * Stand-in for the SimpleRecyclerView library's SimpleCell, which no registry serves: one item of a
 * SimpleRecyclerView, with its row layout, view holder and click listener. Only the members that
 * this app calls.
 */
package com.jaychang.srv;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SimpleCell<T, VH extends RecyclerView.ViewHolder> {

    public interface OnCellClickListener<T> {
        void onCellClicked(T item);
    }

    private final T item;
    private OnCellClickListener<T> onCellClickListener;

    public SimpleCell(T item) {
        this.item = item;
    }

    public T getItem() {
        return item;
    }

    public void setOnCellClickListener(OnCellClickListener<T> listener) {
        onCellClickListener = listener;
    }

    OnCellClickListener<T> getOnCellClickListener() {
        return onCellClickListener;
    }

    protected abstract int getLayoutRes();

    protected abstract VH onCreateViewHolder(View cellView);

    protected abstract void onBindViewHolder(VH holder);
}
