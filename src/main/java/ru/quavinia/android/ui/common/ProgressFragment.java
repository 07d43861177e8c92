/*
 * Lets a fragment show one progress dialog with a message, reused across shows and dropped when
 * the view is destroyed. Set the message before showing, since each show applies the current one.
 */
package ru.quavinia.android.ui.common;

import android.app.ProgressDialog;

import androidx.fragment.app.Fragment;

/**
 * A Fragment that can show a progress dialog with a message over its screen.
 */
public class ProgressFragment extends Fragment {

    private String progressMessage;
    private ProgressDialog progressDialog;

    public void setProgressMessage(String message) {
        progressMessage = message;
    }

    public void showProgressView() {
        // Created lazily and then reused, so repeated shows never stack dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(requireContext());
        }
        // A message set after show takes effect only at the next show.
        progressDialog.setMessage(progressMessage);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is shown.
     */
    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to this view's window, so a recreated view makes a new one.
        hideProgress();
        progressDialog = null;
    }
}
