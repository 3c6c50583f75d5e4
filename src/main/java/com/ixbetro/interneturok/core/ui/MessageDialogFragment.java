/*
 * Shows a themed message dialog with a positive button, a negative button and an optional neutral
 * button, and reports the chosen button to the target fragment through its onActivityResult.
 * Callers fill a Builder, whose build passes the message, the button labels and a caller bundle to
 * newInstance. newInstance stores them in the fragment's arguments, so they survive recreation.
 * onCreateDialog reads them back and shows the neutral button only when a neutral label exists.
 * The result calls go to getTargetFragment(), so a target fragment and request code must be set
 * before a result button is pressed.
 */
package com.ixbetro.interneturok.core.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Keys under which newInstance stores the values that onCreateDialog reads back; both sides
     * must use the same constants.
     */
    private static final String MESSAGE_TAG = "messageId";
    private static final String POSITIVE_BUTTON = "posButton";
    private static final String NEUTRAL_BUTTON = "neutralButton";
    private static final String INCOMING_ARGS = "incomingArgs";

    /**
     * Private, so instances come only through Builder; a null neutral label is stored as is and
     * later keeps the neutral button hidden.
     */
    private static MessageDialogFragment newInstance(String message, String positiveButtonText, String neutralButtonText,
                                                     Bundle arguments) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString(MESSAGE_TAG, message);
        args.putString(POSITIVE_BUTTON, positiveButtonText);
        args.putString(NEUTRAL_BUTTON, neutralButtonText);
        args.putBundle(INCOMING_ARGS, arguments);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle saveInstance) {
        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Interneturok_Dialog);
        dialog.setContentView(R.layout.dlg_alert);
        // One Intent is built once and shared by both reporting buttons, so the target gets back
        // whatever bundle was passed to Builder.setArgs.
        final Intent returnInfo = new Intent();
        returnInfo.putExtra(Consts.Extra.BUNDLE, getArguments().getBundle(INCOMING_ARGS));
        ((TextView) dialog.findViewById(R.id.message)).setText(getArguments().getString(MESSAGE_TAG));

        Button positiveButton = (Button) dialog.findViewById(R.id.positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // OK means the positive button and NEUTRAL means the neutral one. The
                // negative button sends no result at all.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Consts.DialogResult.OK, returnInfo);
            }
        });
        positiveButton.setText(getArguments().getString(POSITIVE_BUTTON));

        Button negativeButton = (Button) dialog.findViewById(R.id.negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String neutralButtonText = getArguments().getString(NEUTRAL_BUTTON);

        // Without a label, the neutral button and its divider stay as the layout declares them;
        // with a label, both are made visible and the button reports NEUTRAL.
        if (neutralButtonText != null) {
            Button neutralButton = (Button) dialog.findViewById(R.id.neutral);
            neutralButton.setVisibility(View.VISIBLE);
            neutralButton.setText(neutralButtonText);
            neutralButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Consts.DialogResult.NEUTRAL, returnInfo);
                }
            });
            dialog.findViewById(R.id.middle_divider).setVisibility(View.VISIBLE);
        }

        return dialog;
    }

    /**
     * Collects the dialog's texts and the caller bundle; any value left unset reaches newInstance
     * as null, and a null neutral text leaves the neutral button out.
     */
    public static class Builder {
        private String mMessage;
        private String mPositiveText;
        private Bundle mArguments;
        private String mNeutralText;

        public Builder setPositiveText(String text) {
            mPositiveText = text;
            return this;
        }

        public Builder setNeutralText(String text) {
            mNeutralText = text;
            return this;
        }

        public Builder setMessage(String msg) {
            mMessage = msg;
            return this;
        }

        public Builder setArgs(Bundle args) {
            mArguments = args;
            return this;
        }

        public MessageDialogFragment build() {
            return MessageDialogFragment.newInstance(mMessage, mPositiveText, mNeutralText, mArguments);
        }

    }

}
