/*
 * Adapts a list of TwoValueModel pairs for a RecyclerView. Each row is inflated from claim_item,
 * and its title and value text views are filled from the pair at that position. The list is held
 * by reference, not copied, so rows the caller adds later show only after the adapter is notified.
 */
package com.brararia.aseelzameer.epfbalanceclaimstatus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brararia.aseelzameer.epfbalanceclaimstatus.R;
import com.brararia.aseelzameer.epfbalanceclaimstatus.model.TwoValueModel;

import java.util.ArrayList;

public class ClaimAdapter extends RecyclerView.Adapter<ClaimAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<TwoValueModel> items;

    public ClaimAdapter(Context context, ArrayList<TwoValueModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params and leaves attaching it to the RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.claim_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.title.setText(items.get(position).getFirstValue());
        holder.value.setText(items.get(position).getSecondValue());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.item_title);
            value = itemView.findViewById(R.id.item_value);
        }
    }
}
