/*
 * Lets the user pick a zip-like file in the system document picker, passes its URI to
 * DriverImport.importUri, and reports the outcome in a dialog whose dismissal ends the activity.
 * Control runs from onCreate, which starts the picker, to onActivityResult, which shows a
 * non-cancelable progress dialog and starts the import, to the import callback, which posts the
 * result dialog to the UI thread. The static weak reference current is shared by all instances, so
 * a result always lands on the live instance, including one recreated mid-import. The saved
 * pickerLaunched flag keeps a recreated instance from opening the picker a second time.
 */
package io.github.caldaro.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/** Imports a user-picked Vulkan-driver zip from the system file picker. */
public final class DriverPickerActivity extends Activity {

    /**
     * onActivityResult drops any result carrying a request code other than this one.
     */
    private static final int REQUEST_PICK_DRIVER = DriverImport.REQUEST;
    /**
     * Bundle key under which onSaveInstanceState stores pickerLaunched.
     */
    private static final String STATE_PICKER_LAUNCHED = "picker_launched";
    /** The instance that shows the import's result; one recreated during the import takes over. */
    private static WeakReference<DriverPickerActivity> current = new WeakReference<>(null);

    /**
     * True once this instance or a predecessor has started the picker.
     */
    private boolean pickerLaunched;
    /**
     * The single dialog this instance owns, either progress or result; dismissDialog dismisses it
     * and clears it.
     */
    private AlertDialog activeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored flag stops a recreated activity from opening a second picker; the pending
        // result still arrives through onActivityResult, or a running import's through current.
        pickerLaunched =
                savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKER_LAUNCHED, false);
        if (pickerLaunched) {
            // A restored instance registers itself here so the import callback reaches it instead
            // of the destroyed predecessor.
            current = new WeakReference<>(this);
            return;
        }
        // Set before launching so that a state save taken while the picker is open records it.
        pickerLaunched = true;
        Intent intent =
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(
                                Intent.EXTRA_MIME_TYPES,
                                new String[] {
                                    "application/zip", "application/x-zip-compressed", "application/octet-stream"
                                });
        try {
            // If no app handles ACTION_OPEN_DOCUMENT, or the launch is refused, a toast is shown
            // and the activity finishes instead of staying blank.
            startActivityForResult(intent, REQUEST_PICK_DRIVER);
        } catch (ActivityNotFoundException | SecurityException failure) {
            Toast.makeText(this, "Could not open the file picker", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to decide whether a picker is already pending.
        outState.putBoolean(STATE_PICKER_LAUNCHED, pickerLaunched);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so that no showing dialog outlives the activity.
        dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_DRIVER) {
            return;
        }
        // A non-OK result, missing data and a null URI are all treated as nothing picked.
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (picked == null) {
            // Cancelled or nothing picked
            finish();
            return;
        }

        // The progress dialog is not cancelable, so the activity stays until the result dialog
        // replaces it.
        showProgressDialog();
        // Registered before importUri so that even a callback that arrives at once finds this
        // instance.
        current = new WeakReference<>(this);
        DriverImport.importUri(
                this,
                picked,
                (copiedAs, error) -> {
                    // The callback reads current rather than capturing this, so it reaches a
                    // recreated instance; if no instance is alive the result is dropped.
                    DriverPickerActivity caller = current.get();
                    if (caller == null) {
                        return;
                    }
                    caller.runOnUiThread(
                            () -> {
                                // Read again on the UI thread because the activity can finish, or
                                // be recreated, between posting and running.
                                DriverPickerActivity activity = current.get();
                                if (activity == null || activity.isFinishing()
                                        || activity.isDestroyed()) {
                                    return;
                                }
                                // The progress dialog is removed before the result dialog is
                                // assigned to activeDialog.
                                activity.dismissDialog();
                                activity.showResultDialog(copiedAs, error);
                            });
                });
    }

    /**
     * Clears any earlier dialog first so activeDialog never loses track of a showing one.
     */
    private void showProgressDialog() {
        dismissDialog();
        activeDialog =
                new AlertDialog.Builder(
                                this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("GPU driver")
                        .setMessage("Importing driver package…")
                        .setCancelable(false)
                        .show();
    }

    private void showResultDialog(String copiedAs, String error) {
        // Success is judged only by copiedAs being non-null; error is read only on failure, with
        // generic text when it is also null.
        String title = copiedAs != null ? "Driver imported" : "Driver not imported";
        String message;
        if (copiedAs != null) {
            message =
                    "Saved as "
                            + copiedAs
                            + ".\n\n"
                            + "Select it under Debug > GPU driver (or leave Auto to use the newest package) and "
                            + "restart the app to apply it.\n\n"
                            + "Custom Vulkan drivers (such as Turnip) only work on compatible GPUs. If a custom driver "
                            + "crashes during startup, the next launch automatically falls back to the device's own driver.";
        } else {
            message = error != null ? error : "Could not import the selected driver package.";
        }
        // Both the OK button and any other dismissal finish the activity, so the result dialog is
        // always the last thing shown.
        activeDialog =
                new AlertDialog.Builder(
                                this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> finish())
                        .setOnDismissListener(
                                dialog -> {
                                    // After OK has called finish the dismissal also fires this
                                    // listener, and the check keeps finish from running twice.
                                    if (!isFinishing() && !isDestroyed()) {
                                        finish();
                                    }
                                })
                        .show();
    }

    private void dismissDialog() {
        // Tolerates no dialog and a dialog that was already dismissed.
        if (activeDialog != null) {
            if (activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            // Cleared so a later call does not dismiss a stale dialog.
            activeDialog = null;
        }
    }
}
