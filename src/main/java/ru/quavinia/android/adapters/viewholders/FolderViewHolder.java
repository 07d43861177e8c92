/*
 * Caches the name text, edit icon and unread indicator views of one inflated folder row, so the
 * adapter can store it as the row's tag and rebind recycled rows.
 */
package ru.quavinia.android.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.quavinia.dating.R;

public class FolderViewHolder {
    public View messageIndicator;
    public TextView folderName;
    public ImageView editImage;

    public FolderViewHolder(View rootView) {
        this.folderName = (TextView) rootView.findViewById(R.id.folder_name_view);
        this.editImage = (ImageView) rootView.findViewById(R.id.folder_edit_img);
        this.messageIndicator = rootView.findViewById(R.id.message_indicator);
    }
}
