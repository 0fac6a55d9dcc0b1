package com.talbeza.android.sh_jojo.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A dialog built from its arguments (title, message, an optional layout, button labels, cancelable).
 * A button click goes to the result listener (target fragment, parent fragment or activity) as
 * onDialogResult; a dialog that closes without a button result reports onDialogClosed, once.
 * Subclasses adjust the builder and the dialog through the hooks.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_REQUEST_CODE = "request_code";
    public static final String ARG_CANCELABLE = "cancelable";
    public static final String ARG_POSITIVE_LABEL = "positive_label";
    public static final String ARG_NEGATIVE_LABEL = "negative_label";
    /** The layout shown in the dialog (see buildDialogArgs). */
    public static final String ARG_LAYOUT = "layout";
    public static final String ARGUMENT_FLAG = "argument_flag";

    // the same arguments under the names the callers use
    public static final String KEY_TITLE = ARG_TITLE;
    public static final String KEY_MESSAGE = ARG_MESSAGE;
    public static final String KEY_CANCELABLE = ARG_CANCELABLE;
    public static final String KEY_POSITIVE_LABEL = ARG_POSITIVE_LABEL;
    public static final String KEY_NEGATIVE_LABEL = ARG_NEGATIVE_LABEL;
    public static final String KEY_POSITIVE_BUTTON = ARG_POSITIVE_LABEL;
    public static final String KEY_NEGATIVE_BUTTON = ARG_NEGATIVE_LABEL;
    public static final String KEY_POSITIVE_BUTTON_TEXT = ARG_POSITIVE_LABEL;
    public static final String ARG_POSITIVE_BUTTON_LABEL = ARG_POSITIVE_LABEL;
    public static final String ARG_NEGATIVE_BUTTON_LABEL = ARG_NEGATIVE_LABEL;
    public static final String ARG_POSITIVE_TEXT = ARG_POSITIVE_LABEL;
    public static final String ARG_NEGATIVE_TEXT = ARG_NEGATIVE_LABEL;
    /** A progress dialog's only button. */
    public static final String ARG_BUTTON_TEXT = ARG_POSITIVE_LABEL;
    /** Marks a retry dialog. */
    public static final String KEY_RETRY_DIALOG = "retry_dialog";

    /** Set when a dialog has dispatched a button result. */
    public static final AtomicBoolean isResultDispatched = new AtomicBoolean(false);
    public static final AtomicBoolean dialogShowingFlag = new AtomicBoolean(false);
    private static final AtomicBoolean pendingDismiss = new AtomicBoolean(false);

    /** This dialog has reported its result or its closing. */
    private boolean finished = false;

    public static AtomicBoolean getPendingDismiss() {
        return pendingDismiss;
    }

    /**
     * The common arguments (see DialogArguments) plus the layout the dialog shows.
     */
    public static Bundle buildDialogArgs(Context context, Bundle args, String title, String message, int layoutId) {
        Bundle dialogArgs = DialogArguments.INSTANCE.buildDialogArgs(context, args, title, message, null);
        dialogArgs.putInt(ARG_LAYOUT, layoutId);
        return dialogArgs;
    }

    /**
     * Who hears the dialog's result: the target fragment, else the parent fragment, else the activity.
     */
    public DialogResultListener getResultListener() {
        Fragment target = getTargetFragment();
        if (target instanceof DialogResultListener) {
            return (DialogResultListener) target;
        }
        Fragment parent = getParentFragment();
        if (parent instanceof DialogResultListener) {
            return (DialogResultListener) parent;
        }
        if (getActivity() instanceof DialogResultListener) {
            return (DialogResultListener) getActivity();
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getString(ARG_TITLE) != null) {
            builder.setTitle(args.getString(ARG_TITLE));
        }
        if (args.getString(ARG_MESSAGE) != null) {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        int layoutId = args.getInt(ARG_LAYOUT, 0);
        if (layoutId != 0) {
            builder.setView(bindView(LayoutInflater.from(getActivity()).inflate(layoutId, null)));
        }
        // A null label means no such button.
        if (args.getString(ARG_POSITIVE_LABEL) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_LABEL), this);
        }
        if (args.getString(ARG_NEGATIVE_LABEL) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_LABEL), this);
        }
        setCancelable(args.getBoolean(ARG_CANCELABLE, true));
        builder = buildDialog(configureBuilder(builder, args), args);
        return onDialogCreated(configureDialog(builder.create(), args), args);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finished = true;
        isResultDispatched.set(true);
        DialogResultListener listener = getResultListener();
        if (listener != null) {
            listener.onDialogResult(getTag(), getArguments(), which);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dialog torn down for a configuration change is shown again: it has not closed.
        if (getActivity() != null && getActivity().isChangingConfigurations()) {
            return;
        }
        if (!finished) {
            finished = true;
            DialogResultListener listener = getResultListener();
            if (listener != null) {
                listener.onDialogClosed(getTag(), getArguments());
            }
        }
    }

    /** The view of the layout argument, once inflated. */
    protected View bindView(View view) {
        return view;
    }

    protected AlertDialog.Builder configureBuilder(AlertDialog.Builder builder, Bundle args) {
        return builder;
    }

    protected AlertDialog.Builder buildDialog(AlertDialog.Builder builder, Bundle args) {
        return builder;
    }

    protected Dialog configureDialog(Dialog dialog, Bundle args) {
        return dialog;
    }

    protected Dialog onDialogCreated(Dialog dialog, Bundle args) {
        return dialog;
    }

    /**
     * Hears the dialogs' results. "Closed" is a dialog gone without a button result; by default it
     * is passed on as "dismissed".
     */
    public interface DialogResultListener {
        default void onDialogResult(String tag, Bundle args, int which) {
        }

        default void onDialogClosed(String tag, Bundle args) {
            onDialogDismissed(tag, args);
        }

        default void onDialogDismissed(String tag, Bundle args) {
        }

        default void onFragmentResult(String tag, Bundle data) {
        }

        default void onFragmentResultWithRequestCode(String tag, Bundle data, int requestCode) {
        }
    }
}
