package com.velnelor.winworksshared.custom_shared;

import B.b_2;

import F0.c_2;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.velnelor.winworksshared.R_2;

import v1.f;
import v1.i_2;
import v1.l_2;

/**
 * Helper to show upload progress, success, and failure using Snackbar.
 * Dismisses the current snackbar before showing a new one.
 */
public class UploadFeedbackHelper {

    /**
     * The lock on manager.a covers only the check. currentSnackbar is cleared only when that check
     * returns true, and keeps its old reference otherwise.
     */
    public void dismissCurrent() {
        i_2 snackbar = currentSnackbar;
        if (snackbar != null) {
            c_2 manager = c_2.h();
            f callback = snackbar.t;
            boolean shownOrQueued;
            synchronized (manager.a) {
                shownOrQueued = manager.i(callback);
            }
            if (shownOrQueued) {
                currentSnackbar.a(3);
                currentSnackbar = null;
            }
        }
    }

    private final Activity activity;
    private final View rootView;

    /**
     * Holds only the most recent snackbar. Each show method overwrites it, so dismissCurrent()
     * acts only on the latest one.
     */
    private l_2 currentSnackbar;

    /**
     * Optional listener for undo actions on upload start
     */
    public interface OnUndoListener {
        void onUndo();
    }

    /**
     * Optional listener for retry actions on upload failure
     */
    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * activity supplies the string and color resources on every show call, and rootView is passed
     * to every l_2.f call.
     */
    public UploadFeedbackHelper(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    /**
     * Shows upload in progress snackbar with infinite duration.
     */
    public void showUploadInProgress(String message) {
        dismissCurrent();

        String displayMessage = activity.getString(R_2.string.upload_in_progress, message);

        // Show with infinite duration — will stay until dismissed
        currentSnackbar = l_2.f(
                rootView,
                displayMessage,
                -2
        );
        currentSnackbar.h();
    }

    /**
     * Shows upload success snackbar with green checkmark.
     */
    public void showUploadSuccess(String workOrderName) {
        dismissCurrent();

        String successMessage = activity.getString(R_2.string.upload_success, workOrderName);

        // Color the checkmark green
        SpannableString spannable = new SpannableString(successMessage);
        // Only the first ✓ in the formatted text is colored. If workOrderName holds one earlier in
        // the text, that one gets the color. ✓ is a single UTF-16 char, so the span ends at index
        // + 1. With no ✓ at all, the plain message is shown.
        int checkmarkIndex = successMessage.indexOf("✓");
        if (checkmarkIndex != -1) {
            int greenColor = b_2.a(activity, R_2.color.title_green);
            spannable.setSpan(new ForegroundColorSpan(greenColor),
                    checkmarkIndex, checkmarkIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Show with short duration
        currentSnackbar = l_2.f(
                rootView,
                spannable,
                -1
        );
        currentSnackbar.h();
    }

    /**
     * Shows upload success snackbar with the upload ID.
     *
     * @param workOrderName The work order name
     * @param uploadId The ID assigned to the upload
     */
    public void showUploadSuccessWithId(String workOrderName, String uploadId) {
        dismissCurrent();

        String successMessage = activity.getString(R_2.string.upload_success_with_id, workOrderName, uploadId);

        // Color the checkmark green
        SpannableString spannable = new SpannableString(successMessage);
        // Same rule as above: only the first ✓ is colored, and workOrderName or uploadId can
        // supply it.
        int checkmarkIndex = successMessage.indexOf("✓");
        if (checkmarkIndex != -1) {
            int greenColor = b_2.a(activity, R_2.color.title_green);
            spannable.setSpan(new ForegroundColorSpan(greenColor),
                    checkmarkIndex, checkmarkIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Show with long duration
        currentSnackbar = l_2.f(
                rootView,
                spannable,
                0
        );
        currentSnackbar.h();
    }

    /**
     * Shows upload failure snackbar.
     */
    public void showUploadFailure(String workOrderName) {
        dismissCurrent();

        String failureMessage = activity.getString(R_2.string.upload_failed, workOrderName);

        // Show with long duration
        currentSnackbar = l_2.f(
                rootView,
                failureMessage,
                0
        );
        currentSnackbar.h();
    }

    /**
     * Shows upload failure snackbar with error message and retry action.
     *
     * @param workOrderName The work order name
     * @param errorMessage The error message
     * @param listener Listener to handle retry action (can be null to just dismiss)
     */
    public void showUploadFailure(String workOrderName, String errorMessage, final OnRetryListener listener) {
        dismissCurrent();

        String failureMessage = activity.getString(R_2.string.upload_failed_with_error, workOrderName, errorMessage);

        currentSnackbar = l_2.f(
                rootView,
                failureMessage,
                -2
        );

        // Add retry action if listener provided
        if (listener != null) {
            // Tapping retry only calls the listener. currentSnackbar stays in place until the
            // listener or a later show call replaces it.
            currentSnackbar.g(R_2.string.retry, v -> listener.onRetry());
        } else {
            // With no listener, the action calls dismissCurrent(), which clears currentSnackbar
            // only when the check there returns true.
            currentSnackbar.g(R_2.string.dismiss, v -> dismissCurrent());
        }

        currentSnackbar.h();
    }

    /**
     * Shows upload starting snackbar with undo option.
     *
     * @param workOrderName The work order name
     * @param listener Listener to handle undo action (can be null for no undo action)
     */
    public void showUploadStarting(String workOrderName, final OnUndoListener listener) {
        dismissCurrent();

        String startingMessage = activity.getString(R_2.string.upload_starting, workOrderName);

        // Show with long duration and optional undo action
        currentSnackbar = l_2.f(
                rootView,
                startingMessage,
                0
        );

        // With a null listener, the snackbar gets no action at all.
        if (listener != null) {
            currentSnackbar.g(R_2.string.undo, v -> listener.onUndo());
        }

        currentSnackbar.h();
    }
}
