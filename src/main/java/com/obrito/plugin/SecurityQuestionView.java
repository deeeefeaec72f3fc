/*
 * Renders the security-question step: a question label, an answer field and a submit button,
 * inflated from a layout and themed and labelled from PluginConfig, with the first question taken
 * from the session state. Key presses, text changes and submit clicks are forwarded to the
 * attached ChallengePresenter and dropped when none is attached. The presenter in turn calls the
 * enable, disable and clear methods here. ChallengePresenter.attachView sets and clears the
 * presenter reference, so a replaced view stops reaching the presenter.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SecurityQuestionView
    extends FrameLayout {

    private final TextView questionView;
    private final EditText answerField;
    private final AppCompatButton submitButton;

    /**
     * Null until a presenter attaches. Each listener copies it to a local first, so clearing it
     * between the null check and the call cannot cause a null call.
     */
    private ChallengePresenter presenter = null;

    public SecurityQuestionView(final Context context) {
        super(context);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sypi_challenge_login, this, true);

        questionView = (TextView) findViewById(R.id.questionText);
        answerField = (EditText) findViewById(R.id.answerField);
        submitButton = (AppCompatButton) findViewById(R.id.submitButton);

        setupViews(context);
        bindListeners();
    }

    private void setupViews(final Context context) {
        // text values
        final AppSession session = AppSession.getInstance();
        final PluginConfig strings = PluginConfig.getInstance();

        // question
        ThemeColors.applyFontColor(questionView, "font_color");
        // The question shown at creation comes from the session; later text arrives through
        // setQuestion.
        questionView.setText(session.getSessionState().getSecurityQuestion());

        // secques_answer
        ThemeColors.applyProgressTint(answerField, context);
        ThemeColors.applyFontColor(answerField, "font_color");
        // The hint falls back to the sypi_answer string when the key is not configured.
        answerField.setHint(strings.getStringRes("secques_answer_label_text", R.string.sypi_answer));

        // submit button
        ThemeColors.applyButtonColors(submitButton, "secques_submit_button_color",
                "button_font_color");
        submitButton.setText(strings.getString("secques_submit_button_text"));
    }

    public void setQuestion(final String question) {
        questionView.setText(question);
    }

    private void bindListeners() {
        answerField.setOnKeyListener(keyListener);
        answerField.addTextChangedListener(textWatcher);

        submitButton.setOnClickListener(clickListener);
    }

    public void setPresenter(final ChallengePresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * This enabled state is the gate ChallengePresenter checks before sending an answer.
     */
    public boolean isSubmitEnabled() {
        return submitButton.isEnabled();
    }

    public void setEnabledSubmitButton(final boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    public String getAnswer() {
        return answerField.getText().toString();
    }

    public void clearAnswer() {
        answerField.setText("");
    }

    /**
     * Turns the button on whatever the answer holds, so the presenter re-applies its non-empty
     * rule right after.
     */
    public void enableInputs() {
        answerField.setEnabled(true);
        submitButton.setEnabled(true);
    }

    public void disableInputs() {
        answerField.setEnabled(false);
        submitButton.setEnabled(false);
    }

    /**
     * Returns false with no presenter so the field handles the key normally.
     */
    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            final ChallengePresenter tmp = presenter;
            return (tmp != null) ? tmp.onKey(v, keyCode, event) : false;
        }
    };

    /**
     * Only onTextChanged is forwarded; it is all the presenter needs to recompute the submit
     * state.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final ChallengePresenter tmp = presenter;
            if (tmp != null) {
                tmp.onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            final ChallengePresenter tmp = presenter;
            if (tmp != null) {
                tmp.onSubmitClicked(v);
            }
        }
    };
}
