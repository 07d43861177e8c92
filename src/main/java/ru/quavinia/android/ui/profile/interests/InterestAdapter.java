/*
 * Backs a list of interest strings in which each row can be removed with a delete button or a
 * long-press context menu. The adapter works on the list passed to its constructor, so adding or
 * removing changes that same list, and each change is announced to the RecyclerView as a
 * single-item insert or removal. Rows do not delete themselves: they hand their interest to the
 * remove listener, and the list shrinks only through removeInterest.
 */
package ru.quavinia.android.ui.profile.interests;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xenione.libs.swipemaker.SwipeLayout;

import java.util.List;

import ru.quavinia.android.firebase.AnalyticsUtils;
import ru.quavinia.android.firebase.Param;
import ru.quavinia.android.ui.common.OnClickListener;
import ru.quavinia.dating.R;

public class InterestAdapter extends RecyclerView.Adapter<InterestAdapter.ViewHolder> {

    private List<String> interests;
    private OnClickListener<String> removeListener;

    public InterestAdapter(Context context, List<String> interests) {
        this.interests = interests;
    }

    public void addInterest(String interest) {
        // The end index is captured before adding. With three interests, the new one lands at
        // index 3 and only that slot is announced.
        int startIndex = interests.size();
        interests.add(interest);
        notifyItemRangeInserted(startIndex, 1);
    }

    public List<String> getInterests() {
        return interests;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(interests.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_interest, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return interests.size();
    }

    /**
     * Only the first equal string is removed, so with duplicates the earliest match goes. An
     * interest that is not in the list is ignored and nothing is notified.
     */
    public void removeInterest(String interest) {
        int position = interests.indexOf(interest);
        if (position >= 0) {
            interests.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setRemoveListener(OnClickListener<String> removeListener) {
        this.removeListener = removeListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener,
            MenuItem.OnMenuItemClickListener {

        private TextView textView;
        private View deleteButton;
        private SwipeLayout swipeLayout;
        /**
         * The interest bound to this row, which both delete paths read. It is replaced on every
         * bind because holders are recycled.
         */
        private String interest;

        public ViewHolder(View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.foregroundView);
            textView = itemView.findViewById(R.id.text);
            textView.setOnCreateContextMenuListener(this);
            // A long press opens the menu built in onCreateContextMenu and consumes the event.
            textView.setOnLongClickListener(v -> {
                v.showContextMenu();
                return true;
            });
            deleteButton = itemView.findViewById(R.id.delete);
        }

        public void bind(String interest) {
            this.interest = interest;
            swipeLayout.c(0);
            textView.setText(interest);
            // The holder is its own click listener, so the delete button reports whichever
            // interest is currently bound.
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Without a listener, a tap does nothing and no analytics event is logged.
            if (removeListener != null) {
                removeListener.onClick(interest);
                AnalyticsUtils.logEvent("interest_remove", Param.ROW_CLICK);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item id 1 must match the case in onMenuItemClick, so changing one means changing the
            // other.
            menu.add(0, 1, 0, R.string.delete).setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 1:
                    if (removeListener != null) {
                        removeListener.onClick(interest);
                        AnalyticsUtils.logEvent("interest_remove", Param.CONTEXT_MENU);
                    }
                    // The click is consumed even when no listener is set. Other ids return false.
                    return true;
            }
            return false;
        }
    }
}
