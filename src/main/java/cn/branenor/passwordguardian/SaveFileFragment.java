/*
 * Shows a dialog in which the user browses external storage for a folder to save a file into, with
 * the name passed to newInstance. currentDir drives the view: null means a start list of storage
 * and public folders, otherwise loadEntries lists that folder's visible entries. Tapping a folder
 * pushes the list's scroll position on a stack and descends, and the up button goes to the parent
 * and pops that position back. The save button hands File(currentDir, fileName) to the
 * SaveFileListener before dismissing. File name, current folder and scroll stack go into
 * onSaveInstanceState and are read back in onCreateView, so browsing survives recreation.
 */
package cn.branenor.passwordguardian;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class SaveFileFragment extends DialogFragment {
    private static final String TAG="SaveFileFragment";

    private static final String ARG_FILE_NAME = "FILE_NAME";
    private static final String SAVED_CURRENT_DIR_PATH = "CURRENT_DIR_PATH";
    /**
     * Same key as the argument, so the name uses one key both as argument and in saved state.
     */
    private static final String SAVED_FILE_NAME = ARG_FILE_NAME;
    private static final String SAVED_SCROLL_POSITIONS = "SCROLL_POSITIONS";

    /**
     * null stands for the start list, not for a folder.
     */
    private File currentDir = null;
    private String fileName = null;

    private LinearLayout llListParent = null;
    private ImageView ivDirIcon = null;
    private TextView tvDirName = null;
    private ListView entriesView = null;

    private ImageButton ibSave = null;
    private ImageButton ibUp = null;
    private TextView tvFileName = null;

    private FileListAdapter adapter = null;
    /**
     * Backing list of the adapter. loadEntries clears and refills it in place, then notifies the
     * adapter.
     */
    private ArrayList<File> folders = null;
    private SaveFileListener listener = null;
    /**
     * One entry per folder entered by tapping. The up button pops the latest one.
     */
    private Stack<ListViewScrollPosition> scrollPositions = new Stack<>();

    public SaveFileFragment() {
        // Required empty public constructor
    }

    /**
     * The name is kept in the arguments so it is available again after the system recreates the
     * fragment.
     */
    public static SaveFileFragment newInstance(String fileName) {
        SaveFileFragment fragment = new SaveFileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILE_NAME, fileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                fileName = getArguments().getString(ARG_FILE_NAME);
            }
        }catch(Exception ex){
            ErrorUtil.log(TAG, ex);
        }
    }

    /**
     * Returns this so it can be chained after newInstance. The listener is kept in neither the
     * arguments nor the saved state, so a recreated instance starts without one.
     */
    public SaveFileFragment setListener(SaveFileListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            // Without a listener the save button does nothing.
            listener = null;
        }catch(Exception ex){
            ErrorUtil.log(TAG, ex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        try{
            super.onSaveInstanceState(outState);

            // Each value is written only when present. onCreateView then leaves missing ones as
            // null or an empty stack.
            if(!StringUtil.isNullOrEmpty(fileName)){
                outState.putString(SAVED_FILE_NAME, fileName);
            }

            if(currentDir != null) {
                outState.putString(SAVED_CURRENT_DIR_PATH, currentDir.getPath());
            }
            if(scrollPositions != null && scrollPositions.size() > 0) {
                outState.putLongArray(SAVED_SCROLL_POSITIONS, toLongArray());
            }
        }catch(Exception ex){
            ErrorUtil.log(TAG, ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;

        try {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_save_file, container, false);

            // Saved state overrides the argument read in onCreate. fileName becomes null if none
            // was saved.
            if(savedInstanceState != null){
                fileName = savedInstanceState.getString(SAVED_FILE_NAME);

                String dirPath = savedInstanceState.getString(SAVED_CURRENT_DIR_PATH);
                if(!StringUtil.isNullOrEmpty(dirPath)){
                    try {
                        currentDir = new File(dirPath);
                        // A saved folder that no longer exists, or is now a file, falls back to
                        // the start list.
                        if (!currentDir.isDirectory()) {
                            currentDir = null;
                        }
                    }catch(Exception ex){
                        currentDir = null;
                    }
                }

                // fromLongArray clears the stack first and accepts a null array.
                fromLongArray(savedInstanceState.getLongArray(SAVED_SCROLL_POSITIONS));
            }

            llListParent = view.findViewById(R.id.llListParent);
            ivDirIcon = view.findViewById(R.id.ivDirIcon);
            tvDirName = view.findViewById(R.id.tvDirName);
            entriesView = view.findViewById(R.id.entriesView);
            ibSave = view.findViewById(R.id.ibSave);
            ibUp = view.findViewById(R.id.ibUp);
            tvFileName = view.findViewById(R.id.tvFileName);

            folders = new ArrayList<File>(16);
            adapter = new FileListAdapter(getActivity(), R.layout.file_entry, R.id.ivIcon, R.id.tvFileName, folders);
            entriesView.setAdapter(adapter);
            tvFileName.setText(fileName);

            final SaveFileFragment fragment = this;
            entriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        File dir = (File) entriesView.getItemAtPosition(position);
                        // Only folders are entered. Tapping a file, or a row that yields null,
                        // does nothing.
                        if (dir != null && dir.isDirectory()) {
                            //save scroll position
                            saveScrollPosition();

                            currentDir = dir;
                            fragment.loadEntries();
                        }
                    }catch(Exception ex){
                        ErrorUtil.logAndShow(TAG, ex, getActivity());
                    }
                }
            });

            llListParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        // Reapplies a fixed list height on every layout change: 338dp in portrait
                        // and 190dp otherwise, converted with ViewUtil.dpToPx.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llListParent.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(getActivity(), 338)));
                        } else {
                            llListParent.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.dpToPx(getActivity(), 190)));
                        }
                    }catch(Exception ex){
                        ErrorUtil.logAndShow(TAG, ex, getActivity());
                    }
                }
            });

            ibUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up from the external storage root, or from a folder whose getParentFile is
                    // null, goes back to the start list. Up from the start list closes the dialog.
                    if (currentDir != null) {
                        try {
                            File root = Environment.getExternalStorageDirectory();
                            if (currentDir.compareTo(root) == 0) {
                                currentDir = null;
                            } else {
                                currentDir = currentDir.getParentFile();
                            }
                        } catch (Exception ex) {
                            currentDir = null;
                        }
                        // Entries are reloaded before the pop, so the restored position applies to
                        // the parent's list.
                        fragment.loadEntries();

                        //restore scroll position
                        restoreScrollPosition();
                    } else {
                        fragment.dismiss();
                    }
                }
            });

            ibSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a chosen folder, a non-empty name and a listener. Otherwise the
                    // tap is ignored.
                    if (currentDir != null && !StringUtil.isNullOrEmpty(fileName) && listener != null) {
                        try {
                            listener.onFolderSelectedForSaveFile(new File(currentDir, fileName));
                        }catch(Exception ex){
                            ErrorUtil.logAndShow(TAG, ex, getActivity());
                            // If the listener throws, the dialog stays open with the error shown.
                            return;
                        }
                        fragment.dismiss();
                    }
                }
            });

            loadEntries();
        }catch(Exception ex){
            ErrorUtil.log(TAG, ex);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here, before the dialog's content is set, which requestFeature
        // requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Rebuilds folders and the header views for currentDir. Besides the list it sets the up icon
     * (close at the start list, up arrow inside a folder), the save button's visibility and the
     * status text below the list.
     */
    private void loadEntries(){
        try {
            File root = Environment.getExternalStorageDirectory();
            folders.clear();

            String currentDirName;
            if (currentDir == null) {
                folders.add(root);
                // DIRECTORY_DOCUMENTS exists only from API 19, so older devices list one folder
                // fewer.
                if(android.os.Build.VERSION.SDK_INT >= 19) {
                    folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
                }
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));

                ibUp.setImageResource(R.drawable.ic_close_red_24dp);
                // Nothing can be saved from the start list, only from inside a folder.
                ibSave.setVisibility(View.INVISIBLE);
                ivDirIcon.setImageResource(R.drawable.ic_device_dark_24dp);
                tvFileName.setText(fileName);

                currentDirName = getString(R.string.text_save_file);
            } else {
                // Hidden entries are skipped. Files are listed too, but tapping them does nothing. A
                // folder that cannot be listed shows as empty.
                File[] entries = currentDir.listFiles();
                for (File f : entries == null ? new File[0] : entries) {
                    if (!f.isHidden()) {
                        folders.add(f);
                    }
                }
                FileUtil.sort(folders);

                ibUp.setImageResource(R.drawable.ic_up_red_24dp);
                ivDirIcon.setImageResource(R.drawable.ic_folder_open_orange_24dp);

                currentDirName = FileUtil.getFileName(currentDir, getActivity());

                // When a file with that name is already in this folder, the save button is hidden
                // and the text shows the already-exists format instead of save-as.
                if(new File(currentDir, fileName).exists()){
                    ibSave.setVisibility(View.INVISIBLE);
                    // getColor(int, Theme) needs API 23. Older devices keep the current text
                    // colour.
                    if(android.os.Build.VERSION.SDK_INT >= 23) {
                        tvFileName.setTextColor(getResources().getColor(R.color.colorAccent, null));
                    }

                    tvFileName.setText(String.format(Locale.getDefault(), getString(R.string.already_exists_format), currentDirName + File.separator + fileName));
                }else{
                    ibSave.setVisibility(View.VISIBLE);
                    if(android.os.Build.VERSION.SDK_INT >= 23) {
                        tvFileName.setTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
                    }

                    tvFileName.setText(String.format(Locale.getDefault(), getString(R.string.save_as_format), currentDirName + File.separator + fileName));
                }
            }

            adapter.notifyDataSetChanged();

            tvDirName.setText(currentDirName);
        }catch(Exception ex){
            ErrorUtil.logAndShow(TAG, ex, getActivity());
        }
    }

    /**
     * Records the first visible row and its pixel offset from the list's top padding. The offset
     * is negative when that row is partly scrolled off, and 0 when the list has no children.
     */
    private void saveScrollPosition(){
        try {
            int index = entriesView.getFirstVisiblePosition();
            View v = entriesView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - entriesView.getPaddingTop());

            scrollPositions.push(new ListViewScrollPosition(index, top));
        }catch(Exception ex){
            ErrorUtil.logAndShow(TAG, ex, null);
        }
    }

    private void restoreScrollPosition(){
        try {
            ListViewScrollPosition position = null;
            if (scrollPositions.size() > 0) {
                position = scrollPositions.pop();
            }

            if(position != null) {
                ListViewScrollPosition pos = position;
                final SaveFileFragment fragment = this;
                // Posted to the list's message queue so it runs after the current click handling,
                // once the reloaded entries have been applied.
                entriesView.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.entriesView.setSelectionFromTop(pos.index, pos.top);
                    }
                });
            }
        }catch(Exception ex){
            ErrorUtil.logAndShow(TAG, ex, null);
        }
    }

    /**
     * Holds one list scroll position and packs it into a single long, so the whole stack fits in a
     * Bundle long array.
     */
    private final class ListViewScrollPosition{
        private int index;
        private int top;

        private ListViewScrollPosition(int index, int top){
            this.index = index;
            this.top = top;
        }

        /**
         * Inverse of toLong. Example: index 3 and top -12 pack to 0x00000003FFFFFFF4. The high
         * mask and shift give 3, and casting the low 32 bits 0xFFFFFFF4 to int gives -12 again.
         * The mask drops bit 63, so a negative index would not round-trip.
         */
        private ListViewScrollPosition(long v){
            this.index = (int) ((0x7FFFFFFF00000000L & v) >> 32);
            this.top = (int) (0x00000000FFFFFFFFL & v);
        }

        // index in the high 32 bits, top in the low 32 bits
        private long toLong(){
            // Masking top keeps a negative top from sign-extending over the index bits.
            return (((long)index) << 32) | (top & 0x00000000FFFFFFFFL);
        }
    }

    /**
     * Stack.get(0) is the bottom, so the array runs from the oldest push to the newest.
     */
    private long[] toLongArray(){
        long[] v = new long[scrollPositions.size()];
        for(int i = 0; i < scrollPositions.size(); i++){
            v[i] = scrollPositions.get(i).toLong();
        }

        return v;
    }

    /**
     * Pushing in array order rebuilds the stack with the same top element it had when saved.
     */
    private void fromLongArray(long[] v){
        scrollPositions.clear();

        if(v != null && v.length > 0){
            for(long l : v){
                scrollPositions.push(new ListViewScrollPosition(l));
            }
        }
    }

    /**
     * Receives the full target path, the current folder joined with the file name.
     */
    public interface SaveFileListener{
        void onFolderSelectedForSaveFile(File path);
    }
}
