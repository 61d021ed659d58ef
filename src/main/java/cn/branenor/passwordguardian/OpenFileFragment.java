/*
 * A dialog that browses external storage and hands the chosen file to an OpenFileListener. When
 * currentDir is null it lists a fixed set of places: the storage root and several public folders.
 * Otherwise it lists the non-hidden entries of currentDir, sorted by FileUtil. Tapping a folder
 * pushes the list's scroll position and loads that folder. The up button moves to the parent, or
 * back to the place list, then pops the most recent position. Both currentDir and the position
 * stack are saved on recreation, with the stack packed into a long array.
 */
package cn.branenor.passwordguardian;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Build;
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
import java.util.Stack;

public class OpenFileFragment extends DialogFragment {

    /** 日志标签 */
    private static final String TAG = "OpenFileFragment";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView.
     */
    private static final String SAVED_CURRENT_DIR_PATH = "CURRENT_DIR_PATH";
    private static final String SAVED_SCROLL_POSITIONS = "SCROLL_POSITIONS";

    /**
     * 打开文件监听器接口
     */
    public interface OpenFileListener {

        /**
         * 文件选择事件
         * @param file 选择的文件
         */
        void onFileSelectedForOpenFile(File file);
    }

    /**
     * Cleared in onDetach. While it is null, tapping an entry does nothing, and that includes
     * folders.
     */
    private OpenFileListener listener = null;

    /**
     * null stands for the top-level place list, not a real folder; loadEntries and the up button
     * both branch on it.
     */
    private File currentDir = null;
    private ImageView ivDirIcon = null;
    private TextView tvDirName = null;
    private ListView entriesView = null;
    private LinearLayout llListParent = null;
    private ImageButton ibUp = null;

    private FileListAdapter adapter = null;
    /**
     * Backing list shared with the adapter. loadEntries clears and refills this same instance and
     * then notifies the adapter, so it must never be replaced by a new list.
     */
    private ArrayList<File> files = null;

    /**
     * One entry is pushed each time a folder is entered and one is popped on each up press; the
     * bottom of the stack is the oldest position.
     */
    private Stack<ListViewScrollPosition> scrollPositions = new Stack<>();

    /**
     * 构造函数
     */
    public OpenFileFragment() {}

    /**
     * 创建新实例
     * @return OpenFileFragment
     */
    public static OpenFileFragment newInstance() {
        OpenFileFragment fragment = new OpenFileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设置监听器
     * @param listener OpenFileListener
     * @return OpenFileFragment，方便实现链式调用
     */
    public OpenFileFragment setListener(OpenFileListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            listener = null;
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            // Without a saved path, the place list is shown after recreation.
            if (currentDir != null) {
                outState.putString(SAVED_CURRENT_DIR_PATH, currentDir.getPath());
            }
            // An empty stack is not saved, so on restore getLongArray returns null and
            // fromLongArray leaves the stack empty.
            if (scrollPositions != null && scrollPositions.size() > 0) {
                outState.putLongArray(SAVED_SCROLL_POSITIONS, toLongArray());
            }
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            view = inflater.inflate(R.layout.fragment_open_file, container, false);
            // A saved path that no longer names a directory, or that fails to load, falls back to
            // the place list.
            if (savedInstanceState != null) {
                String dirPath = savedInstanceState.getString(SAVED_CURRENT_DIR_PATH);
                if (!StringUtil.isNullOrEmpty(dirPath)) {
                    try {
                        currentDir = new File(dirPath);
                        if (!currentDir.isDirectory()) {
                            currentDir = null;
                        }
                    } catch (Exception fe) {
                        currentDir = null;
                    }
                }
                fromLongArray(savedInstanceState.getLongArray(SAVED_SCROLL_POSITIONS));
            }
            llListParent = view.findViewById(R.id.llListParent);
            ivDirIcon = view.findViewById(R.id.ivDirIcon);
            tvDirName = view.findViewById(R.id.tvDirName);
            entriesView = view.findViewById(R.id.entriesView);
            ibUp = view.findViewById(R.id.ibUp);
            files = new ArrayList<>(16);
            adapter = new FileListAdapter(
                    getActivity(),
                    R.layout.file_entry,
                    R.id.ivIcon,
                    R.id.tvFileName,
                    files);
            entriesView.setAdapter(adapter);

            final OpenFileFragment fragment = this;
            // 文件项点击
            entriesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    try {
                        File file = (File) entriesView.getItemAtPosition(position);
                        // Both folders and files need a listener; without one, the tap is ignored.
                        if (file != null && listener != null) {
                            if (file.isDirectory()) {
                                // Saved before loadEntries replaces the list contents, since
                                // afterwards the old position would describe a different list.
                                saveScrollPosition();
                                fragment.currentDir = file;
                                loadEntries();
                            } else {
                                listener.onFileSelectedForOpenFile(file);
                                // The dialog closes only after the listener has handled the file.
                                dismiss();
                            }
                        }
                    } catch (Exception e) {
                        ErrorUtil.logAndShow(TAG, e, getActivity());
                    }
                }
            });

            // Runs on every layout change and fixes the list height by orientation: 338 dp in
            // portrait and 230 dp in landscape.
            llListParent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        Configuration c = getResources().getConfiguration();
                        if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            llListParent.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            ViewUtil.dpToPx(getActivity(), 338)));
                        } else {
                            llListParent.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            ViewUtil.dpToPx(getActivity(), 230)));
                        }
                    } catch (Exception e) {
                        ErrorUtil.logAndShow(TAG, e, getActivity());
                    }
                }
            });

            // ⇧点击
            ibUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With currentDir null the button shows a close icon, and pressing it
                    // dismisses the dialog.
                    if (fragment.currentDir != null) {
                        try {
                            File root = Environment.getExternalStorageDirectory();
                            // Up from the storage root goes to the place list, not to the root's
                            // filesystem parent; compareTo returning 0 means the same abstract
                            // path. A folder with no parent gives null here, which also leads to
                            // the place list.
                            if (fragment.currentDir.compareTo(root) == 0) {
                                fragment.currentDir = null;
                            } else {
                                fragment.currentDir = fragment.currentDir.getParentFile();
                            }
                        } catch (Exception e) {
                            fragment.currentDir = null;
                        }
                        loadEntries();
                        // Restored after loadEntries so the position applies to the refilled list.
                        restoreScrollPosition();
                    } else {
                        fragment.dismiss();
                    }
                }
            });

            loadEntries();
        } catch (Exception e) {
            ErrorUtil.log(TAG, e);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The system title is removed; tvDirName in the layout serves as the header instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * 加载条目
     */
    @SuppressLint("InlinedApi")
    private void loadEntries() {
        try {
            File root = Environment.getExternalStorageDirectory();
            String dirName;
            files.clear();
            if (currentDir == null) {
                files.add(root);
                // DIRECTORY_DOCUMENTS exists only from API 19, so older devices skip it.
                if (Build.VERSION.SDK_INT >= 19) {
                    files.add(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS));
                }
                files.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS));
                files.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES));
                files.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
                files.add(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC));
                // On the place list the up button closes the dialog, so it shows a close icon.
                ibUp.setImageResource(R.drawable.ic_close_red_24dp);
                ivDirIcon.setImageResource(R.drawable.ic_device_dark_24dp);
                dirName = getString(R.string.text_open_file);
            } else {
                File[] entries = currentDir.listFiles();
                // A folder that cannot be listed shows as empty.
                for (File entry : entries == null ? new File[0] : entries) {
                    // Hidden entries are left out, for example names starting with a dot.
                    if (!entry.isHidden()) {
                        files.add(entry);
                    }
                }
                FileUtil.sort(files);
                ibUp.setImageResource(R.drawable.ic_up_red_24dp);
                ivDirIcon.setImageResource(R.drawable.ic_folder_open_orange_24dp);
                dirName = FileUtil.getFileName(currentDir, getActivity());
            }
            adapter.notifyDataSetChanged();
            tvDirName.setText(dirName);
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, getActivity());
        }
    }

    /** 保存视图位置 */
    private void saveScrollPosition() {
        try {
            // A position is the first visible index plus its item's top offset inside the padding.
            // For example, index 12 with top -35 means item 12 is scrolled 35 px above the list's
            // top edge.
            int firstVisiblePosition = entriesView.getFirstVisiblePosition();
            View v = entriesView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - entriesView.getPaddingTop());
            scrollPositions.push(new ListViewScrollPosition(firstVisiblePosition, top));
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, null);
        }
    }

    /** 恢复视图位置 */
    private void restoreScrollPosition() {
        try {
            ListViewScrollPosition vsp = null;
            // An empty stack restores nothing and leaves the scroll where the refilled list puts
            // it.
            if (scrollPositions.size() > 0) {
                vsp = scrollPositions.pop();
            }
            if (vsp != null) {
                final OpenFileFragment fragment = this;
                final ListViewScrollPosition pos = vsp;
                // Posted so the selection is set after the list has laid out the new adapter
                // contents.
                entriesView.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.entriesView.setSelectionFromTop(pos.index, pos.top);
                    }
                });
            }
        } catch (Exception e) {
            ErrorUtil.logAndShow(TAG, e, null);
        }
    }

    /** 将scrollPositions转成long数组 */
    private long[] toLongArray() {
        // Stack.get walks from bottom to top, and fromLongArray pushes in that same order, so the
        // stack's order survives the round trip.
        long[] v = new long[scrollPositions.size()];
        for (int i = 0; i < scrollPositions.size(); i++) {
            v[i] = scrollPositions.get(i).toLong();
        }
        return v;
    }

    /** 由long数组构造scrollPositions */
    private void fromLongArray(long[] v) {
        scrollPositions.clear();
        if (v != null && v.length > 0) {
            for (long x : v) {
                scrollPositions.push(new ListViewScrollPosition(x));
            }
        }
    }

    private final class ListViewScrollPosition {
        private int index;
        private int top;
        /** 构造函数 */
        private ListViewScrollPosition(int index, int top) {
            this.index = index;
            this.top = top;
        }
        /** 构造函数 */
        private ListViewScrollPosition(long value) {
            // Reverses toLong: the high 32 bits give index and the low 32 bits, cast back to int,
            // give top, so negative tops come back. For example, 0x00000003FFFFFFEC decodes to
            // index 3 and top -20.
            this.index = (int) ((value & 0x7FFFFFFF00000000L) >> 32);
            this.top = (int) (value & 0x00000000FFFFFFFFL);
        }
        /** 将当前对象转为long：高32位为index，低32位为top */
        private long toLong() {
            // top is masked to 32 bits so its sign-extended high bits cannot overwrite index; (3,
            // -20) packs to 0x00000003FFFFFFEC.
            return (((long) index) << 32) | (top & 0x00000000FFFFFFFFL);
        }
    }
}
