/*
 * Binds a list of Updates entries to item_updates rows, showing each entry's date and change text
 * rendered from HTML; holders are never recycled, and each position gets its own view type.
 */
package com.cysavo.apps.adivinalarima.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cysavo.apps.adivinalarima.R;
import com.cysavo.apps.adivinalarima.models.Updates;

import java.util.ArrayList;

public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.MyViewHolder>{

    private final ArrayList<Updates> mList;

    public UpdatesAdapter(ArrayList<Updates> list) {
        mList = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_updates, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        // The holder is kept out of reuse, so each one stays tied to the single position it was
        // bound to.
        holder.setIsRecyclable(false);

        String date = mList.get(position).getDate();
        // Both fields are parsed as HTML, so tags in the date or the changes are displayed as
        // formatting.
        holder.date.setText(Html.fromHtml(date));

        String changes = mList.get(position).getChanges();
        holder.changes.setText(Html.fromHtml(changes));
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position means no two rows share a view type or a holder pool.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The row count follows the list given to the constructor, which is kept without copying.
        return mList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder{
        private final TextView date;
        private final TextView changes;

        public MyViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tv_date);
            changes = itemView.findViewById(R.id.tv_changes);
        }
    }
}
