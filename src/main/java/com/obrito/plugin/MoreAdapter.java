/*
 * Shows a list of plain strings in a RecyclerView, one themed text row per string. A click on a
 * row passes that row's string to the listener given at construction. The list is held by
 * reference, so the owner must call a notify method after changing it.
 */
package com.obrito.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class MoreAdapter extends android.support.v7.widget.RecyclerView.Adapter {

        public static class MoreViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
            public TextView titleView;

            public MoreViewHolder(View itemView) {
                super(itemView);
                // The title is themed once, when the holder is created. Later binds only change
                // its text.
                titleView = (TextView)itemView.findViewById(R.id.sypi_more_item_text_title);

                ThemeColors.applyFontColor(titleView, "font_color");
            }
        }

        public interface OnItemClickListener {
            void onItemClick(String title);
        }

        private List<String> items;
        private OnItemClickListener listener;
        private Context context;

        public MoreAdapter(Context context, List<String> items, OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
            // The cast works because every holder comes from createHolder.
            bindHolder((MoreViewHolder) holder, position);
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public MoreViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            return new MoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sypi_more_item, parent, false));
        }

        public void bindHolder(MoreViewHolder holder, int position) {
            // The string is captured at bind time, so the click reports the text shown, not a
            // position.
            final String item = items.get(position);
            holder.titleView.setText(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The listener is called without a null check, so the constructor must receive
                    // a non-null one.
                    listener.onItemClick(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
