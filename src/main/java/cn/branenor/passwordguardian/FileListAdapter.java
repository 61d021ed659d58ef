/*
 * Shows a list of File objects as rows with a folder or file icon and a display name, reusing row
 * views that the list hands back.
 */
package cn.branenor.passwordguardian;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public final class FileListAdapter extends ArrayAdapter<File> {

    private int layoutResourceId = 0;
    private int iconViewResourceId = 0;
    private int textViewResourceId = 0;

    public FileListAdapter(Context context, int layoutResourceId, int iconViewResourceId, int
            textViewResourceId, List<File> objects) {
        // The view ids are kept because getView below inflates and fills rows itself.
        super(context, layoutResourceId, textViewResourceId, objects);
        this.layoutResourceId = layoutResourceId;
        this.iconViewResourceId = iconViewResourceId;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        if (ret == null) {
            // Inflated without a parent, so the row root's layout parameters are not resolved
            // against the list; recycled rows skip this step.
            ret = LayoutInflater.from(getContext()).inflate(layoutResourceId, null);
        }

        File item = getItem(position);
        // A null item leaves a recycled row showing its previous content.
        if (item != null) {
            ImageView iv = ret.findViewById(iconViewResourceId);
            TextView tv = ret.findViewById(textViewResourceId);

            if (iv != null) {
                iv.setImageResource(item.isDirectory() ? R.drawable.ic_folder_close_orange_24dp :
                        R.drawable.ic_file_gray_24dp);
            }

            if (tv != null) {
                // The external storage root shows a resource label instead of its own name.
                tv.setText(FileUtil.getFileName(item, getContext()));
            }
        }

        return ret;
    }
}
