/*
 * Shows the support layout for a user who is not signed in, with no arguments or state of its own.
 */
package ru.quavinia.android.ui.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import ru.quavinia.dating.R;

/**
 * The support screen for a user who has not signed in.
 */
public class FeedbackCategoriesUnauthActivity extends AppCompatActivity {

    /**
     * Builds a plain intent with no extras, so the screen needs nothing from its caller.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackCategoriesUnauthActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_categories_unauth);
    }
}
