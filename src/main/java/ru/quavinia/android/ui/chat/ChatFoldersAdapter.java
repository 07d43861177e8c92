/*
 * Backs a folder spinner whose closed view and drop-down rows share one layout and reuse a
 * FolderViewHolder stored as each view's tag. The closed view shows only the currently selected
 * folder's name, while each drop-down row shows its own folder's name, an unread dot and, for
 * non-system folders, an edit icon that passes the folder to the click listener. The selected
 * folder is set by the caller and defaults to inbox when none has been set.
 */
package ru.quavinia.android.ui.chat;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.quavinia.android.adapters.viewholders.FolderViewHolder;
import ru.quavinia.android.utils.interfaces.OnArrayAdapterItemClick;
import ru.quavinia.android.vo.Folder;
import ru.quavinia.dating.R;

public class ChatFoldersAdapter extends ArrayAdapter<Folder> implements SpinnerAdapter {
    // Built-in folders that cannot be edited
    private static final ArrayList<String> systemFolderNames = new ArrayList<String>() {{
        add("inbox");
        add("favorites");
        add("trash");
        add("black");
    }};
    /**
     * Null until setSelectedFolder is called; getSelectedFolder fills in an inbox folder.
     */
    private Folder selectedFolder;

    /**
     * The caller's list, held rather than copied; getCount and createItemView index into it.
     */
    private List<Folder> folders;
    private LayoutInflater inflater;
    private OnArrayAdapterItemClick<Folder> itemClickListener;


    public ChatFoldersAdapter(Activity context, int resource, List<Folder> objects, OnArrayAdapterItemClick<Folder> itemClickListener) {
        super(context, resource, objects);
        this.folders = objects;
        this.itemClickListener = itemClickListener;
        this.inflater = context.getLayoutInflater();
    }

    /**
     * Only inbox and black are matched, ignoring case, to localized labels; every other folder,
     * favorites and trash included, shows its own title.
     */
    public String getDisplayName(Folder folder) {
        if ("inbox".equalsIgnoreCase(folder.getName())) {
            return getContext().getString(R.string.folder_common);
        } else if ("black".equalsIgnoreCase(folder.getName())) {
            return getContext().getString(R.string.folder_black);
        } else {
            return folder.getTitle();
        }
    }

    /**
     * The default inbox folder is stored, so repeated calls return the same instance until a
     * folder is set.
     */
    public Folder getSelectedFolder() {
        if (selectedFolder == null) {
            selectedFolder = new Folder("inbox", getContext().getString(R.string.folder_common), null, null);
        }
        return selectedFolder;
    }

    /**
     * Reuses convertView when given, reading its holder from the tag, so any recycled view must
     * have been made by this adapter.
     */
    public View createItemView(int position, View convertView, ViewGroup parent) {
        final View view;
        FolderViewHolder folderViewHolder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_folder_spinner, parent, false);
            folderViewHolder = new FolderViewHolder(view);
            view.setTag(folderViewHolder);
        } else {
            view = convertView;
            folderViewHolder = (FolderViewHolder) view.getTag();
        }
        final Folder folder = folders.get(position);
        folderViewHolder.folderName.setText(getDisplayName(folder));
        // Unboxing needs a non-null unread count; for example 3 shows the dot and 0 makes it
        // invisible while still keeping its space.
        folderViewHolder.messageIndicator.setVisibility(folder.getUnreadCount().intValue() > 0 ? View.VISIBLE : View.INVISIBLE);
        // This lookup is exact-case, unlike getDisplayName.
        if (systemFolderNames.contains(folder.getName())) {
            folderViewHolder.editImage.setVisibility(View.GONE);
        } else {
            folderViewHolder.editImage.setVisibility(View.VISIBLE);
        }
        // Rebound on every bind, so a recycled row reports its current folder, not the one it was
        // first made for.
        folderViewHolder.editImage.setOnClickListener(view1 -> itemClickListener.onItemClick(folder));
        return view;
    }

    public void setSelectedFolder(Folder selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    @Override
    public int getCount() {
        // Counts the held list directly.
        return folders.size();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position is ignored: the closed spinner always shows the selected folder, whatever
        // item is at that position.
        FolderViewHolder folderViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_folder_spinner, parent, false);
            folderViewHolder = new FolderViewHolder(convertView);
            convertView.setTag(folderViewHolder);
        } else {
            folderViewHolder = (FolderViewHolder) convertView.getTag();
        }

        // The closed view hides the edit icon and the unread dot for every folder.
        folderViewHolder.editImage.setVisibility(View.GONE);
        folderViewHolder.folderName.setText(getDisplayName(getSelectedFolder()));
        folderViewHolder.folderName.setGravity(4);
        folderViewHolder.messageIndicator.setVisibility(View.GONE);
        return convertView;
    }
}
