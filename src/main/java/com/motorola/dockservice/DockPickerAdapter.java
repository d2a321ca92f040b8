/*
 * Supplies the rows of the picker list from a copy of the entries given at construction.
 * getItemViewType sorts each entry as plain, separator or folder, and getView uses that to pick
 * the layout when it inflates a new row. A new row gets a ViewHolder stored as its tag, so a
 * recycled row skips the view lookups and only rebinds icon, title and summary. Separator entries
 * are reported as disabled.
 */
package com.motorola.dockservice;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Adapter used in the DockPickerActivity to show the picker list.
 **/
public class DockPickerAdapter extends BaseAdapter {

    /**
     * Holds its own list: the constructor copies the caller's entries, so later changes to that
     * list are not seen here. Showing new content needs a new adapter.
     */
    private ArrayList<DockPickerList.Entry> mEntries
            = new ArrayList<DockPickerList.Entry>();
    /**
     * Layout resource ids for each row type; a value of 0 means no row is inflated, and getView
     * then returns null.
     */
    private int mEntryLayout;
    private int mSeparatorLayout;
    private int mFolderLayout;
    private boolean mShowIcon;
    private boolean mHighlightSelected;
    private Drawable mHighlightBackground;
    private boolean mCheckSelected;
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * Child views cached per row. A field stays null when the layout lacks that id or it has
     * another type, and binding then skips it.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView summaryView;
    }

    public DockPickerAdapter(Context c, ArrayList<DockPickerList.Entry> entries,
            int entryLayout, int separatorLayout, int folderLayout,
            boolean showIcon, boolean highlightSelected,
            Drawable highlightBackground, boolean checkSelected) {
        mContext = c;
        mEntryLayout = entryLayout;
        mSeparatorLayout = separatorLayout;
        mFolderLayout = folderLayout;
        mShowIcon = showIcon;
        mHighlightSelected = highlightSelected;
        mHighlightBackground = highlightBackground;
        mCheckSelected = checkSelected;
        if (mContext != null) {
            mInflater = (LayoutInflater) c.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }
        // A null list leaves the adapter empty, so getCount returns 0.
        if (entries != null) {
            mEntries.addAll(entries);
        }
    }

    @Override
    public int getCount() {
        return mEntries.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false; // separators may be present
    }

    @Override
    public boolean isEnabled(int position) {
        // A null entry counts as enabled; only a separator entry is disabled.
        boolean enabled = true;
        DockPickerList.Entry entry = mEntries.get(position);
        if (entry != null) {
            enabled = !entry.mIsSeparator;
        }
        return enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates only when there is no recycled view. With no inflater, because the context was
        // null, convertView stays null and null is returned.
        if ((convertView == null) && (mInflater != null)) {
            //use the proper layout as per item type
            int layout = mEntryLayout;
            // Example: an entry with mIsSeparator set gives type 1, so mSeparatorLayout is used.
            // An entry flagged as both separator and folder also gets type 1, since the separator
            // flag is tested first.
            switch (getItemViewType(position)) {
            case 1:
                 //set separator if needed
                layout = mSeparatorLayout;
                break;
            case 2:
                 //set folder if needed
                layout = mFolderLayout;
                break;
            default:
                break;
            }

            if (layout != 0) {
                 //inflate with proper layout
                convertView = mInflater.inflate(layout, null);
                //if checkable, update its resource for color and selection
                if (convertView instanceof CheckableLinearLayout) {
                    CheckableLinearLayout cl = ((CheckableLinearLayout) convertView);
                    // Applies the check and highlight settings once, when the row is inflated.
                    // They are fixed for the adapter's lifetime, so recycled rows keep them.
                    cl.setSelectedState(mCheckSelected,
                            cl.findViewWithTag("CHECKABLE_WIDGET"),
                            mHighlightSelected, mHighlightBackground);
                }
                //assign view to holder only if created above
                if (convertView != null) {
                    holder = new ViewHolder();
                    View v = convertView.findViewById(R.id.id_picker_item_icon);
                    if (v instanceof ImageView) {
                        holder.iconView = (ImageView) v;
                        // The icon is hidden only on new rows; binding below also tests mShowIcon,
                        // so no icon is ever set while icons are off.
                        if (!mShowIcon) {
                            holder.iconView.setVisibility(View.GONE);
                        }
                    }
                    v = convertView.findViewById(R.id.id_picker_item_title);
                    if (v instanceof TextView) {
                        holder.titleView = (TextView) v;
                    }
                    v = convertView.findViewById(R.id.id_picker_item_summary);
                    if (v instanceof TextView) {
                        holder.summaryView = (TextView) v;
                    }
                    convertView.setTag(holder);
                }
            }
        } else if (convertView != null) {
            // ListView recycles rows of the same view type, so the tag here is the holder set when
            // this row was inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        DockPickerList.Entry entry = mEntries.get(position);

        // A null entry or holder skips binding, and a recycled row keeps its previous text and
        // icon.
        if (convertView != null && holder != null && entry != null) {
            if (mShowIcon && holder.iconView != null) {
                holder.iconView.setBackgroundDrawable(entry.mIcon);
            }
            if (holder.titleView != null) {
                holder.titleView.setText(entry.mTitle);
            }
            if (holder.summaryView != null) {
                holder.summaryView.setText(entry.mSummary);
            }
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the entries change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        DockPickerList.Entry entry = mEntries.get(position);
        if (entry != null) {
            if (entry.mIsSeparator) {
                viewType = 1;
            } else if (entry.mIsFolder) {
                viewType = 2;
            }
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values 0, 1 and 2 that getItemViewType returns.
        return 3;
    }
}
