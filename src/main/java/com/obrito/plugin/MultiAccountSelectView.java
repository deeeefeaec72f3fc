/*
 * Shows a list of accounts for the user to pick from, plus a cancel button, and reports the choice
 * to a LoginResultHandler. setAccounts hands the list to the nested AccountCardAdapter, which
 * copies it under a lock and renders one recycled row per account with an image, name, masked id
 * and balance. A row tap looks up that account's type and calls the handler's selectAccount, while
 * cancel calls onCancel. The handler is held only weakly, so both actions are skipped once it has
 * been collected or before setCallback is called.
 */
package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MultiAccountSelectView extends LinearLayout {
    /**
     * Starts as an empty reference rather than null so the listeners can call get() without a null
     * check; get() returns null until setCallback is called.
     */
    private WeakReference<LoginResultHandler> callback = new WeakReference<>(null);
    private TextView titleText;
    private ListView cardList;
    private Button cancelButton;
    private AccountCardAdapter adapter;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter position is passed to the handler unchanged, so it matches the index in
            // the list last given to setAccounts.
            String type = adapter.getAccount(position).getAccountType();
            // An account with a null or empty type is treated as a dual card.
            if (TextUtils.isEmpty(type)) {
                type = AccountSession.DUAL_CARD_TYPE;
            }
            LoginResultHandler handler = callback.get();
            if (handler != null) {
                // The flag is set before selectAccount runs, so the handler already sees it during
                // that call.
                handler.inLoginDialog = true;
                handler.selectAccount(position, type);
            }
        }
    };

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LoginResultHandler handler = callback.get();
            if (handler != null) {
                handler.onCancel();
            }
        }
    };


    public MultiAccountSelectView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        int margin = this.getResources().getDimensionPixelSize(R.dimen.sypi_margin);
        setPadding(margin, margin, margin, margin);
        // A newly built view normally has no layout params yet, so full-width, wrap-content params
        // are created; params a parent assigns later replace them.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.setLayoutParams(params);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundColor(Color.WHITE);

        LayoutInflater.from(getContext()).inflate(R.layout.sypi_multi_account_select, this, true);
        titleText = (TextView) findViewById(R.id.selectionTitle);
        cardList = (ListView) findViewById(R.id.cardList);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        adapter = new AccountCardAdapter(getContext());
        cardList.setAdapter(adapter);
        cardList.setOnItemClickListener(itemClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
    }


    public void setCallback(LoginResultHandler callback) {
        this.callback = new WeakReference<>(callback);
    }


    public void setAccounts(List<AccountSession.AccountSummary> accounts) {
        adapter.setAccounts(accounts);
    }

    /**
     * Keeps its own copy of the account list and guards every read and write with a lock on that
     * list, so setAccounts on one thread cannot interleave with size or index lookups on another.
     */
    static class AccountCardAdapter extends BaseAdapter {
        final List<AccountSession.AccountSummary> accounts = new ArrayList<>();
        final LayoutInflater inflater;

        /**
         * With account id "1234" a row shows "Account ending in 1234"; with balance "$50.00" it
         * shows "Balance: $50.00".
         */
        private final String maskedFormat = "Account ending in %s";
        private final String balanceFormat = "Balance: %s";

        @Override
        public Object getItem(int position) {
            return this.getAccount(position);
        }

        AccountCardAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            synchronized (accounts) {
                return accounts.size();
            }
        }

        /**
         * Returns null instead of throwing when the position is out of range, because every
         * exception from the lookup is swallowed.
         */
        public AccountSession.AccountSummary getAccount(int position) {
            synchronized (accounts) {
                try {
                    return accounts.get(position);
                } catch (Throwable ignored) {
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AccountSession.AccountSummary card = getAccount(position);

            // Rows are inflated only when no recycled view is offered; the holder stored in the
            // tag saves repeating the child lookups on reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.sypi_item_account_card, parent, false);

                AccountCardViewHolder cardViewHolder = new AccountCardViewHolder();
                cardViewHolder.image = (ImageView) convertView.findViewById(R.id.sypi_account_card_img);
                cardViewHolder.name = (TextView) convertView.findViewById(R.id.sypi_account_card_name);
                cardViewHolder.id = (TextView) convertView.findViewById(R.id.sypi_account_card_id);
                cardViewHolder.balance = (TextView) convertView.findViewById(R.id.sypi_account_card_balance);
                convertView.setTag(cardViewHolder);
            }
            AccountCardViewHolder cardViewHolder = (AccountCardViewHolder) convertView.getTag();

            bindCard(card, cardViewHolder);

            // Each field is hidden before being filled because a recycled row still shows the
            // previous account's values; only a non-empty value makes it visible again.
            cardViewHolder.name.setVisibility(View.GONE);
            String name = card.getCardName();
            if (!TextUtils.isEmpty(name)) {
                cardViewHolder.name.setText(name);
                cardViewHolder.name.setVisibility(View.VISIBLE);
            }

            cardViewHolder.id.setVisibility(View.GONE);
            String id = card.getAccountId();
            if (!TextUtils.isEmpty(id)) {
                cardViewHolder.id.setText(String.format(maskedFormat, id));
                cardViewHolder.id.setVisibility(View.VISIBLE);
            }

            cardViewHolder.balance.setVisibility(View.GONE);
            String balance = card.getBalance();
            if (!TextUtils.isEmpty(balance)) {
                cardViewHolder.balance.setText(String.format(balanceFormat, balance));
                cardViewHolder.balance.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * A thumbnail starting with "http" is loaded directly. Any other value, including empty,
         * is looked up as card art under "account_page_card_art". With no banner or no image URL,
         * the image view is left empty.
         */
        private void bindCard(AccountSession.AccountSummary account, AccountCardViewHolder holder) {
            String url = account.getCardThumbnail();

            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                ImageLoader.load(url, holder.image);
            } else {
                // Clearing first keeps a recycled row from showing the previous card's art when
                // the banner lookup below finds nothing.
                holder.image.setImageDrawable(null);
                Banner banner = AppSession.getInstance().findBannerOrDefault("account_page_card_art", url);
                if (banner == null) {
                    return;
                }
                url = banner.getImageUrl();

                if (TextUtils.isEmpty(url)) {
                    return;
                }

                ImageLoader.load(url, holder.image);
            }
        }


        /**
         * A null list clears the adapter. The elements are copied into the internal list, so later
         * changes to the caller's list do not show until setAccounts is called again;
         * notifyDataSetChanged runs after the lock is released.
         */
        void setAccounts(List<AccountSession.AccountSummary> cards) {
            if (cards == null) {
                cards = new ArrayList<>();
            }
            synchronized (accounts) {
                accounts.clear();
                accounts.addAll(cards);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so getView does not search the row on every bind.
     */
    static class AccountCardViewHolder {
        ImageView image;
        TextView name;
        TextView id;
        TextView balance;
    }
}
