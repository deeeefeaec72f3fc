/*
 * Lets the applicant choose between electronic and paper statements in a single-choice list, with
 * a title, a terms link, a Next button and a step progress bar. refresh rebuilds the two options
 * from PluginConfig, electronic first and paper second, and gives them to OptionAdapter, which
 * builds one radio-button row per option. setSelectedOption and getSelectedOption rely on that
 * order to map between the boolean and the list position. Item selection, Next and terms taps are
 * forwarded to an EbillEnrollmentStep set through setListener.
 */
package com.obrito.plugin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obrito.plugin.widget.StepProgressView;

import java.util.ArrayList;
import java.util.List;

public class StatementOptionsView extends LinearLayout {
    private TextView titleView;
    private TextView requiredView;
    private TextView labelView;
    private TextView termsView;
    private ImageView icon;
    private ListView optionList;
    private AppCompatButton nextButton;
    private View progressGroup;
    private StepProgressView stepProgressView;

    private EbillEnrollmentStep listener = null;
    private OptionAdapter adapter;

    public StatementOptionsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);

        // Keeps any layout params that are already set. Otherwise it uses full width and content
        // height.
        final ViewGroup.LayoutParams params = getLayoutParams();

        setLayoutParams(params == null ? new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : params);

        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(getContext()).inflate(R.layout.sypi_select_statement_options, this, true);

        icon = (ImageView)findViewById(R.id.icSelect);
        titleView = (TextView)findViewById(R.id.tvTitle);
        requiredView = (TextView)findViewById(R.id.tvRequired);
        labelView = (TextView)findViewById(R.id.tvLabel);
        termsView = (TextView)findViewById(R.id.tvTerms);
        optionList = (ListView)findViewById(R.id.optionList);
        nextButton = (AppCompatButton)findViewById(R.id.btnNext);
        progressGroup = findViewById(R.id.stepProgressGroup);
        stepProgressView = (StepProgressView)findViewById(R.id.stepProgressView);

        adapter = new OptionAdapter(getContext());

        optionList.setAdapter(adapter);
        // In single-choice mode the ListView tracks the checked position, which getSelectedOption
        // and refresh read with getCheckedItemPosition.
        optionList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        optionList.setOnItemClickListener(itemClickListener);

        // Stops ancestor views from intercepting the list's touch gestures, so the list can handle
        // them itself. Returning false leaves the event to the list's normal handling.
        optionList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                StatementOptionsView.this.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        nextButton.setOnClickListener(nextClickListener);

        refresh();
    }


    public void refresh() {
        PluginConfig config = PluginConfig.getInstance();

        titleView.setText(config.getString("apply_ebilling_title_label_text",
                "Select statement options"));

        ThemeColors.applyFontColor(titleView);

        requiredView.setText(config.getString("apply_ebilling_required", "Required"));
        ThemeColors.applyFontColor(requiredView);

        labelView.setText(config.getString("apply_ebilling_label_text",
                "Save paper and receive an email with your latest statement details"));

        ThemeColors.applyFontColor(labelView);

        ThemeColors.applyClickableSpan(
            termsView, termsSpan, config.getString(
                "apply_ebilling_terms_link_text", "Terms and Conditions"),
            ThemeColors.resolveLinkColor("apply_ebilling_terms_link_text_color")
        );

        // Next is enabled only when a row is checked. During the constructor's first refresh
        // nothing is checked yet, so Next starts disabled.
        nextButton.setEnabled(optionList.getCheckedItemPosition() != ListView.INVALID_POSITION);

        nextButton.setText(config.getString(
                "apply_ebilling_next_button_text", "Next: Add Authorized User"));

        ThemeColors.applyButtonColors(nextButton,
                "apply_ebilling_next_button_color",
                "apply_ebilling_next_button_text_color");

        // The tint is set before setOptions, so the rows built after the data change use it.
        adapter.setTint(ThemeColors.getButtonColorStateList("apply_ebilling_option_color"));

        StepProgressView.applyTheme(stepProgressView, progressGroup);

        // The order matters: position 0 is electronic and position 1 is paper, which
        // setSelectedOption depends on.
        List<StatementOption> options = new ArrayList<>();

        options.add(new StatementOption(
            config.getString("apply_ebilling_ebill_label_text",
                "I want electronic statements"), true));

        options.add(new StatementOption(
            config.getString("apply_ebilling_paperbill_label_text",
                "No, I want paper statements"), false));

        // setOptions already calls notifyDataSetChanged. invalidate also requests a redraw of the
        // list.
        adapter.setOptions(options);
        optionList.invalidate();

        int iconColor = ThemeColors.resolveButtonColor(
            "apply_ebilling_option_icon_color");

        icon.setColorFilter(iconColor);
    }


    public void setStepNames(List<String> names) {
        stepProgressView.setStepNames(names);
        // The current step is fixed at 2.
        stepProgressView.setCurrentStep(2);
    }

    /**
     * When nothing is checked the position is ListView.INVALID_POSITION (-1). getOption then
     * catches the out-of-range error and returns null, so callers must handle null.
     */
    public StatementOption getSelectedOption() {
        int position = optionList.getCheckedItemPosition();

        return adapter.getOption(position);
    }

    /**
     * null leaves the current selection unchanged; true checks row 0 and false checks row 1. This
     * does not run the item click handler, so the listener is not told and the Next button is
     * re-evaluated only on the next refresh.
     */
    public void setSelectedOption(Boolean electronic) {
        if (electronic == null) return;

        int position = electronic ? 0 : 1;

        optionList.setItemChecked(position, true);
    }

    public void setListener(EbillEnrollmentStep listener) {
        this.listener = listener;
    }


    private final AdapterView.OnItemClickListener itemClickListener =
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener gets the raw position, 0 or 1. Next is enabled only when a listener
                // is set.
                if (listener != null) {
                    listener.onOptionSelected(position);
                    nextButton.setEnabled(true);
                }
            }
        }
    ;

    private final OnClickListener nextClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) listener.onNextClicked();
        }
    };

    private final ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            if (listener != null) listener.showTerms();
        }
    };


    /**
     * Caches a row's views in its tag, so a recycled row is not looked up again.
     */
    static class OptionViewHolder {
        AppCompatRadioButton radioButton;
        TextView textView;
    }

    /**
     * An immutable pair of display text and whether the option means electronic statements.
     */
    public static class StatementOption {
        private final String text;
        private final boolean electronic;

        public StatementOption(String text, boolean electronic) {
            this.text = text;
            this.electronic = electronic;
        }

        public String getText() {
            return text;
        }

        public boolean isElectronic() {
            return electronic;
        }
    }

    static class OptionAdapter extends BaseAdapter {
        final LayoutInflater inflater;
        /**
         * Every read and write of items happens inside synchronized (items).
         */
        final List<StatementOption> items = new ArrayList<>();

        ColorStateList tint = null;

        OptionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        void setTint(ColorStateList tint) {
            this.tint = tint;
        }


        void setOptions(List<StatementOption> options) {
            // null is treated as an empty list, which clears the options.
            if (options == null) options = new ArrayList<>();

            synchronized (items) {
                items.clear();
                items.addAll(options);

                // The change is announced while the lock is still held, after the list is fully
                // replaced.
                notifyDataSetChanged();
            }
        }


        @Override
        public int getCount() {
            synchronized (items) {
                return items.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }


        /**
         * Any exception from the lookup, including an index out of range, is printed and turned
         * into a null result.
         */
        public StatementOption getOption(int position) {
            synchronized (items) {
                try
                {
                    return items.get(position);
                }
                catch (Throwable error)
                {
                    error.printStackTrace();
                }

                return null;
            }
        }

        /**
         * The position doubles as the item id. hasStableIds returns true for that id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StatementOption option = getOption(position);

            // A new row is inflated only when no recycled view is passed in. Either way the holder
            // is read back from the tag below.
            if (convertView == null)
            {
                convertView = inflater.inflate(
                    R.layout.sypi_select_statement_item, parent, false);

                OptionViewHolder holder = new OptionViewHolder();

                holder.radioButton =
                    (AppCompatRadioButton) convertView.findViewById(R.id.itemCheckBox);

                holder.textView = (TextView) convertView.findViewById(R.id.tvOption);
                convertView.setTag(holder);
            }

            OptionViewHolder holder = (OptionViewHolder) convertView.getTag();

            holder.textView.setText(option.getText());

            // When tint is null the row keeps the tint it already has, including one set earlier
            // on a recycled row.
            if (tint != null)
            {
                holder.radioButton.setSupportButtonTintList(tint);
            }

            return convertView;
        }
    }
}
