/*
 * Shows FileInfo entries as list rows, each with a name, a size in kilobytes, a type icon and a
 * folder or file background. update replaces the contents, optionally keeping only directories,
 * sorts them with FileComparator, then refreshes once and tells the owning activity. getView
 * colours a name green when its full path, built from the browser activity's current directory, is
 * in Files.selectedFiles.
 */
package com.dalnono.prontoapp.android.view.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnono.prontoapp.android.R;
import com.dalnono.prontoapp.android.svc.Files;
import com.dalnono.prontoapp.android.svc.Files.FileInfo;
import com.dalnono.prontoapp.android.view.BaseActivity;

import java.util.Comparator;
import java.util.List;

public class EdiscAdapter extends ArrayAdapter<FileInfo> {
    LayoutInflater mInflater = null;
    BaseActivity theActivity;
    FileComparator fileComparator = new FileComparator();
    /**
     * Text colour read from the layout the first time a row is inflated, used for rows that are
     * not selected.
     */
    int defaultTextColor;

    public EdiscAdapter(BaseActivity context) {
        super(context, R.layout.edisc_list_item);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        theActivity = context;
    }

    public void update(List<FileInfo> theList, Boolean onlyFolders) {
        // Stops clear and each add from refreshing the list; the single notifyDataSetChanged below
        // does it after sorting.
        setNotifyOnChange(false);
        clear();
        if (theList != null) {
            for (FileInfo xFile: theList) {
                if (onlyFolders && !xFile.isDirectory()) {
                    continue;
                }
                add(xFile);
            }
        }
        sort(fileComparator);
        notifyDataSetChanged();
        theActivity.listViewChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.edisc_list_item, null);
            defaultTextColor = ((TextView) view.findViewById(R.id.edisc_item_name)).getCurrentTextColor();
        }
        if(position < getCount()) {
            FileInfo file = getItem(position);
            String fileName = file.getFileName();
            ((TextView) view.findViewById(R.id.edisc_item_name)).setText(fileName);
            // Rows are recycled, so the colour is set every time; otherwise a reused row could
            // keep the green of an earlier selected entry.
            int color = defaultTextColor;
            // Matched by full path: directory "/sd" and name "a.wav" give "/sd/a.wav".
            if (Files.selectedFiles.indexOf(((EdiscBrowserActivity)theActivity).getDirectory() + "/" + fileName) >= 0) {
                color = theActivity.getResources().getColor(R.color.color_text_green);
            }
            ((TextView) view.findViewById(R.id.edisc_item_name)).setTextColor(color);
            ((TextView) view.findViewById(R.id.edisc_item_size)).setText(file.isDirectory() ? "" : formatFileSize(file.getSize()));
            int rid = file.isDirectory() ? R.drawable.edisc_item_bg_folder : R.drawable.edisc_item_bg_file;
            view.findViewById(R.id.edisc_item_root).setBackgroundResource(rid);
            ((ImageView) view.findViewById(R.id.edisc_item_image)).setImageResource(getFileIconDrawableResource(file));
            view.findViewById(R.id.edisc_item_info).setVisibility(View.GONE);
        }
        return view;
    }

    private int getFileIconDrawableResource(FileInfo file) {
        int resId = R.drawable.edisc_filetype_file;
        if (file.isDirectory()) {
            resId = R.drawable.edisc_filetype_folder;
        } else {
            // Case-insensitive, so "TRACK.WAV" gets the sound icon; a name ending in "wav" without
            // a dot also matches.
            if (file.getFileName() != null && file.getFileName().toLowerCase().endsWith("wav")) {
                resId = R.drawable.edisc_filetype_sound;
            }
        }
        return resId;
    }

    // rounds up to whole kilobytes
    private String formatFileSize(long size) {
        // For example, 1 byte gives 1, 1024 gives 1, 1025 gives 2.
        return (size+1023)/1024 + getContext().getString(R.string.kb);
    }

    public class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo f1, FileInfo f2) {
            if(f1.equals(f2)) {
                return 0;
            }
            // Directories rank 1 and files rank 2, so t1 - t2 puts directories before files;
            // entries of the same kind sort by name, ignoring case.
            int t1 = f1.isDirectory() ? 1 : 2;
            int t2 = f2.isDirectory() ? 1 : 2;
            if(t1 == t2) {
                return f1.getFileName().compareToIgnoreCase(f2.getFileName());
            } else {
                return t1 - t2;
            }
        }
    }
}
