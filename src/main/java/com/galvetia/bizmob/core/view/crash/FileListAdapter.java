/*
 * Binds each FileEntry to a row layout, putting the name in TextView01 and either a formatted byte
 * count or the entry's label in TextView02. entries is the same list handed to ArrayAdapter, so
 * getItem, getEntry and getView all read by the same position.
 */
package com.galvetia.bizmob.core.view.crash;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galvetia.bizmob.core.util.image.ResourceUtil;

import java.text.NumberFormat;
import java.util.List;

public class FileListAdapter extends ArrayAdapter {
    private int layoutId;
    private Context context;
    private List<CrashLogListViewerActivity.FileEntry> entries;

    /**
     * Returns the FileEntry itself, so callers of the standard getItem get the same object as
     * getEntry.
     */
    public Object getItem(int pos)
    {
        return getEntry(pos);
    }

    public FileListAdapter(Context context, int layoutId, List entries)
    {
        super(context, layoutId, entries);
        this.context = context;
        this.layoutId = layoutId;
        this.entries = entries;
    }

    public CrashLogListViewerActivity.FileEntry getEntry(int pos)
    {
        return entries.get(pos);
    }

    /**
     * @param convertView recycle this view if not null else inflate
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;
        // A recycled row is reused as is and only its texts are replaced; a new one is inflated
        // without a parent.
        if (itemView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            itemView = inflater.inflate(layoutId, null);
        }

        CrashLogListViewerActivity.FileEntry entry = entries.get(position);
        if (entry != null)
        {
            TextView lbFileName = (TextView) itemView.findViewById(ResourceUtil.getViewId(context, "TextView01"));
            TextView lbFileSize = (TextView) itemView.findViewById(ResourceUtil.getViewId(context, "TextView02"));

            // Set text
            if (lbFileName != null)
            {
                lbFileName.setText(entry.getName());
            }

            if (lbFileSize != null)
            {
                // Folder and parent entries carry a label instead of a size
                try
                {
                    // The type is parsed as a long, so a file entry of 1234567 shows as File Size
                    // : 1,234,567 bytes in a locale that groups digits with commas.
                    String fileSize = NumberFormat.getNumberInstance().format(Long.parseLong(entry.getType()));
                    lbFileSize.setText("File Size : " +fileSize+" bytes");
                }
                catch (NumberFormatException e)
                {
                    lbFileSize.setText(entry.getType());
                }
            }
        }

        return itemView;
    }
}
