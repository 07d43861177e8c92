/*
 * Shows a titleless, rounded dialog with two buttons: one closes it, and the other opens the
 * configured url in a viewing activity and then closes it. Callers set the url with setUrl before
 * showing it. The url is held only in a field, so a fragment recreated from saved state has none.
 */
package ru.quavinia.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.quavinia.android.utils.AndroidUtils;
import ru.quavinia.dating.R;

public class ActiveSubDialog extends DialogFragment {

    Button okButton;
    Button controlButton;

    String url;

    private void onOkClicked(View view) {
        dismiss();
    }

    private void onControlClicked(View view) {
        openUrl();
    }

    private void openUrl() {
        // A null url makes Uri.parse throw. If no app handles the url, startActivity throws
        // ActivityNotFoundException and dismiss is not reached.
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(openUrlIntent);
        dismiss();
    }

    /**
     * Returns this, so it can be chained before show.
     */
    public ActiveSubDialog setUrl(String url) {
        this.url = url;

        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, which is why this happens here
        // rather than in onCreateView.
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog);
        }

        return dialog;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        AndroidUtils.applyTheme(context);
        // With a null parent, the root's layout_ attributes from XML are ignored.
        View dialogView = inflater.inflate(R.layout.dialog_active_sub, null);

        okButton = dialogView.findViewById(R.id.ok_button);
        controlButton = dialogView.findViewById(R.id.control_button);

        okButton.setOnClickListener(this::onOkClicked);
        controlButton.setOnClickListener(this::onControlClicked);

        return dialogView;
    }
}
