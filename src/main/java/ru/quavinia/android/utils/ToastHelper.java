/*
 * Shows centred toasts built from one of two custom layouts, either error or info. Messages can be
 * given as text or as string resource ids.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ru.quavinia.dating.R;

public final class ToastHelper {

    /**
     * A null context is ignored here, before getString, which would otherwise need it.
     */
    public static void showErrorById(Context context, int messageRes) {
        if (context != null) {
            showError(context, context.getString(messageRes));
        }
    }

    public static void showError(Context context, String message) {
        showToast(context, message, R.layout.toast_error);
    }

    public static void showInfoById(Context context, int messageRes) {
        if (context != null) {
            showInfo(context, context.getString(messageRes));
        }
    }

    public static void showInfo(Context context, String message) {
        showToast(context, message, R.layout.toast_info);
    }

    /**
     * The inflated layout must contain a TextView with id text, or setText throws. A null context
     * is ignored, so callers with raw strings need no null check of their own.
     */
    private static void showToast(Context context, String message, int layoutRes) {
        if (context != null) {
            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            View view = View.inflate(context, layoutRes, null);
            TextView text = view.findViewById(R.id.text);
            text.setText(message);
            toast.setView(view);
            toast.show();
        }
    }
}
