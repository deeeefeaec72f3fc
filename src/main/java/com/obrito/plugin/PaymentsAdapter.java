/*
 * Lists payments. For each row, bindHolder reads status, date, source, amount and id from a
 * PaymentEntry, using a not-available string when a field is missing. The edit and delete buttons
 * show only for PENDING payments, and never when the session is Gen5. The two button clicks send
 * the listener either the row position or the numeric payment_id, depending on the session mode,
 * so callers must know which one they get.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class PaymentsAdapter extends android.support.v7.widget.RecyclerView.Adapter {

    public static class PaymentViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView statusView;
        public TextView sourceView;
        public TextView amountView;
        public ViewGroup actionsLayout;
        public AppCompatButton editButton;
        public AppCompatButton deleteButton;

        public PaymentViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView)itemView.findViewById(R.id.sypi_payments_payment_text_date);
            statusView = (TextView)itemView.findViewById(R.id.sypi_payments_payment_text_status);
            sourceView = (TextView)itemView.findViewById(R.id.sypi_payments_payment_text_source);
            amountView = (TextView)itemView.findViewById(R.id.sypi_payments_payment_text_amount);
            actionsLayout = (ViewGroup)itemView.findViewById(R.id.sypi_payments_payment_layout_actions);
            editButton = (AppCompatButton)itemView.findViewById(R.id.sypi_payments_payment_button_edit);
            deleteButton = (AppCompatButton)itemView.findViewById(R.id.sypi_payments_payment_button_delete);

            ThemeColors.applyFontColor(dateView, "font_color");
            ThemeColors.applyFontColor(statusView, "font_color");
            ThemeColors.applyFontColor(sourceView, "font_color");
            ThemeColors.applyFontColor(amountView, "font_color");
            // Each button gets its own theme color keys plus a second key pair, passed through to
            // ThemeColors.
            ThemeColors.applyButtonColorsWithKeys(editButton, "pmt_edit_button_color", "pmt_edit_button_text_color", "button_color_sec", "button_font_color_sec");
            ThemeColors.applyButtonColorsWithKeys(deleteButton, "pmt_delete_button_color", "pmt_delete_button_text_color", "button_color", "button_font_color");

            // Button labels come from PluginConfig keys, with string resources passed alongside
            // them.
            editButton.setText(PluginConfig.getInstance().getStringRes("pmt_edit_button_text", R.string.sypi_payments_edit));
            deleteButton.setText(PluginConfig.getInstance().getStringRes("pmt_delete_button_text", R.string.sypi_payments_delete));
        }
    }

    public interface PaymentActionListener {
        /**
         * In retail-card and Gen5 sessions the argument is the row position, not an id (see
         * bindHolder).
         */
        void onEditClick(long paymentId);
        void onDeleteClick(long paymentId);
    }

    private final List<PaymentEntry> payments = new ArrayList<>();
    private Context context;
    private PaymentActionListener listener;

    public PaymentsAdapter(Context context, PaymentActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The entries are copied in and the rows refreshed. A null list makes addAll throw
     * NullPointerException after the old entries are already cleared.
     */
    public void setPayments(List<PaymentEntry> payments) {
        this.payments.clear();
        this.payments.addAll(payments);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
        bindHolder((PaymentViewHolder) holder, position);
    }

    @Override
    public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PaymentViewHolder createHolder(ViewGroup parent, int viewType) {
        return new PaymentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sypi_payments_payment, parent, false));
    }

    public void bindHolder(PaymentViewHolder holder, final int position) {
        // The context is used directly here, so this adapter needs a non-null context.
        String na = context.getString(R.string.sypi_na);
        final PaymentEntry payment = payments.get(position);
        JsonElement jStatus = payment.getField("status");
        JsonElement jDate = payment.getField("payment_date");
        JsonElement jSource = payment.getField("pay_source");
        JsonElement jAmount = payment.getField("amount");
        JsonElement jPaymentId = payment.getField("payment_id");

        // A missing or non-primitive field shows the sypi_na string.
        String status = jStatus != null && jStatus.isJsonPrimitive() ? jStatus.getAsString() : na;
        String date = jDate != null && jDate.isJsonPrimitive() ? jDate.getAsString() : na;
        String source = jSource != null && jSource.isJsonPrimitive() ? jSource.getAsString() : na;
        String amount = jAmount != null && jAmount.isJsonPrimitive() ? jAmount.getAsString() : na;
        // A missing or empty id becomes -1. A non-numeric string makes getAsLong throw
        // NumberFormatException.
        long paymentId = jPaymentId != null && jPaymentId.isJsonPrimitive() && !jPaymentId.getAsString().isEmpty() ? jPaymentId.getAsLong() : -1;

        // Gen5 hides the actions whatever the status. Otherwise they show only for "PENDING", in
        // any case. A missing status falls back to the not-available text and so hides them.
        if (AppSession.getInstance().isGen5()) {
            holder.actionsLayout.setVisibility(View.GONE);
        } else
        if (status.equalsIgnoreCase("PENDING")) {
            holder.actionsLayout.setVisibility(View.VISIBLE);
        } else
            holder.actionsLayout.setVisibility(View.GONE);
        holder.dateView.setText(date);
        // The status resource is a format string with one placeholder for the status text.
        holder.statusView.setText(String.format(context.getString(R.string.sypi_payments_status_x), status));
        holder.sourceView.setText(source);
        holder.amountView.setText(amount);
        final long id = paymentId;
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, if row 2 holds payment_id 9876, retail-card or Gen5 sessions get
                // onEditClick(2) and other sessions get 9876. Those other sessions may also get
                // -1.
                if(AppSession.getInstance().isRetailCard() || AppSession.getInstance().isGen5())
                    listener.onEditClick(position);
                else
                    listener.onEditClick(id);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete follows the same position-or-id rule as edit.
                if (AppSession.getInstance().isRetailCard()|| AppSession.getInstance().isGen5())
                    listener.onDeleteClick(position);
                else
                    listener.onDeleteClick(id);
            }
        });
    }

    @Override
    public int getItemCount() {
        return payments.size();
    }
}
