/*
 * An autocomplete field whose dropdown filtering can be started from code with a stored text,
 * however much the user has typed.
 */
package ru.quavinia.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that filters with no typed threshold, by a text set beforehand.
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    private String filterText = "";

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always answering true removes the typed-length threshold, so filtering runs even on an empty
     * field.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Filters by the text last passed to setFilterText, which is empty by default, not by the
     * field's current text.
     */
    public void applyFilter() {
        performFiltering(filterText, 0);
    }
}
