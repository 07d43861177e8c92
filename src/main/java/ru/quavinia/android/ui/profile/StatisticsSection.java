/*
 * A list section that shows one monthly-views row once a count is set and no rows while the count
 * is null.
 */
package ru.quavinia.android.ui.profile;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ru.quavinia.android.widget.Section;
import ru.quavinia.dating.R;

class StatisticsSection extends Section {

    private Integer viewsPerMonth;

    @Override
    public int getLayoutId() {
        return R.layout.view_statistics;
    }

    @Override
    public int getItemCount() {
        // A null count hides the row entirely, while any set value, including zero, gives exactly
        // one row.
        return (viewsPerMonth == null) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).bind(viewsPerMonth);
    }

    /**
     * This only stores the value and triggers no redraw here, so a change in the count or in row
     * visibility shows up on a later bind.
     */
    public void setViewsPerMonth(Integer viewsPerMonth) {
        this.viewsPerMonth = viewsPerMonth;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.statistics);
        }

        public void bind(Integer viewsPerMonth) {
            // The count fills the placeholder of the format string. The count is never null here,
            // because the item count is zero whenever it is.
            textView.setText(textView.getResources().getString(R.string.format_views_per_month, viewsPerMonth));
        }
    }
}
