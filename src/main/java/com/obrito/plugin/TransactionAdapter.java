/*
 * RecyclerView adapter that shows one row per JsonFieldReader, filling a title, date and amount
 * text from the item's "description", "date" and "amount" elements. Rows are colored once, when a
 * view holder is created, and rebinding only replaces the three texts.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    private List<JsonFieldReader> items;
    private Context context;
    private TransactionListener listener;

    public TransactionAdapter(Context context, List<JsonFieldReader> items, TransactionListener listener) {
        this.context = context;
        this.items   = items;
        this.listener = listener;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies layout params.
        return new TransactionViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sypi_activity_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        // Reads straight from the list given to the constructor, which the adapter holds itself
        // rather than a copy of it.
        JsonFieldReader fieldReader = items.get(position);
        holder.titleView.setText(fieldReader.getElement("description").getAsString());
        holder.dateView.setText(fieldReader.getElement("date").getAsString());
        holder.amountView.setText(fieldReader.getElement("amount").getAsString());
     }


    @Override
    public int getItemCount() {

        return items.size();
    }

    /**
     * Finds the three text views once and colors them with the "font_color" key, falling back to
     * black.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView dateView;
        public TextView amountView;

        public TransactionViewHolder(View view) {
            super(view);
            titleView   = view.findViewById(R.id.sypi_activity_transaction_text_title);
            dateView    = view.findViewById(R.id.sypi_activity_transaction_text_date);
            amountView  = view.findViewById(R.id.sypi_activity_transaction_text_amount);
            ThemeColors.applyFontColor(titleView,"font_color");
            ThemeColors.applyFontColor(dateView,"font_color");
            ThemeColors.applyFontColor(amountView,"font_color");
        }
    }

    public interface TransactionListener {
    }
}
