/*
 * Binds a list of address strings to recycled rows and forwards each tap, with its row position,
 * to an optional listener.
 */
package com.welritor.IntellusControl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welritor.IntellusControl.R;

import java.util.List;

/**
 * Shows the mailing list, one address per row, and reports a tap on a row to its listener. It shows
 * the very list it was given, so after the owner changes that list notifyDataSetChanged is enough.
 */
public class EmailRecyclerViewAdapter extends RecyclerView.Adapter<EmailRecyclerViewAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onEmailAddressClick(View view, int position);
    }

    private final List<String> addresses;
    private final LayoutInflater inflater;
    /**
     * Optional; while it is null, taps are ignored.
     */
    private ItemClickListener clickListener;

    public EmailRecyclerViewAdapter(Context context, List<String> addresses) {
        this.inflater = LayoutInflater.from(context);
        this.addresses = addresses;
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent, because the RecyclerView adds the row itself.
        return new ViewHolder(inflater.inflate(R.layout.list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.address.setText(addresses.get(position));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView address;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain emailAddressView. The holder keeps it so binding needs
            // no lookup.
            address = itemView.findViewById(R.id.emailAddressView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position at tap time, not the one bound. It is NO_POSITION while the row is
            // being removed or the data is changing, and such taps are skipped.
            int position = getAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onEmailAddressClick(view, position);
            }
        }
    }
}
