/*
 * Stand-in for the SimpleRecyclerView library, which no registry serves: a vertical androidx
 * RecyclerView that lists SimpleCells, each in its own row layout; a tap on a row reaches the
 * cell's click listener. Only the members that this app calls.
 */
package com.jaychang.srv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SimpleRecyclerView extends RecyclerView {
    private final List<SimpleCell> cells = new ArrayList<>();

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new Adapter<ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position;
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
                SimpleCell cell = cells.get(position);
                return cell.onCreateViewHolder(LayoutInflater.from(parent.getContext()).inflate(cell.getLayoutRes(), parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
                SimpleCell cell = cells.get(position);
                cell.onBindViewHolder(holder);
                holder.itemView.setOnClickListener(view -> {
                    if (cell.getOnCellClickListener() != null) {
                        cell.getOnCellClickListener().onCellClicked(cell.getItem());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return cells.size();
            }
        });
    }

    public void addCell(SimpleCell cell) {
        cells.add(cell);
        getAdapter().notifyItemInserted(cells.size() - 1);
    }

    public void removeAllCells() {
        cells.clear();
        getAdapter().notifyDataSetChanged();
    }
}
