/*
 * Shows a dialog produced by a serializable EventBus.DialogFactory. The factory is stored in the
 * fragment's argument Bundle, so it is kept when the system recreates the fragment. When the
 * dialog is needed, onCreateDialog reads the factory back and asks it to build the dialog for the
 * host activity. The two message-only overloads wrap their text in MessageDialogBuilder, which
 * builds a plain alert with an OK button.
 */
package com.obrito.plugin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

/**
 * Shows a dialog created by a serializable {@link EventBus.DialogFactory} passed in the arguments.
 */
public class MessageDialogFragment extends DialogFragment {

    /**
     * The same key is used to write the factory in newInstance and to read it in onCreateDialog,
     * so both must keep using this constant.
     */
    private static final String ARG_DIALOG_BUILDER = "sypi.dialog.builder.key";

    public static MessageDialogFragment newInstance(CharSequence message) {
        return newInstance(new MessageDialogBuilder(message, null));
    }

    public static MessageDialogFragment newInstance(CharSequence message, CharSequence title) {
        return newInstance(new MessageDialogBuilder(message, title));
    }

    public static MessageDialogFragment newInstance(EventBus.DialogFactory dialogBuilder) {

        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle arguments = new Bundle();

        // A null factory is rejected with IllegalArgumentException before any arguments are
        // attached to the fragment.
        if (dialogBuilder != null) {
            arguments.putSerializable(ARG_DIALOG_BUILDER, dialogBuilder);
        } else {
            throw new IllegalArgumentException("Arguments can't be null");
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();

        // If the arguments are missing, the key is absent or the stored value is null, the code
        // falls through to the default DialogFragment dialog.
        if (arguments != null && arguments.containsKey(ARG_DIALOG_BUILDER)) {
            EventBus.DialogFactory dialogBuilder = (EventBus.DialogFactory)arguments.getSerializable(ARG_DIALOG_BUILDER);

            if (dialogBuilder != null) {
                return dialogBuilder.createDialog(getActivity());
            }
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Builds a non-cancelable message dialog with an OK button and an optional title.
     */
    static class MessageDialogBuilder implements EventBus.DialogFactory {

        final CharSequence message;
        final CharSequence title;

        MessageDialogBuilder(CharSequence message, CharSequence title) {
            this.message = message;
            this.title = title;
        }

        @Override
        @NonNull
        public Dialog createDialog(FragmentActivity activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Together with setCanceledOnTouchOutside(false) below, this means neither the back
            // button nor an outside tap closes the dialog; only the OK button dismisses it.
            builder.setCancelable(false);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.sypi_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // TextUtils.isEmpty treats null and empty text alike, so newInstance(message), which
            // passes a null title, gives a dialog with no title.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            
            return dialog;
        }
    }
}
