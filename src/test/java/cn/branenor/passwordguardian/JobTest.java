package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

/**
 * Drives the app from its launcher activity. Background tasks wait in a queue that idle() runs
 * between turns of the main looper, so every task has finished once idle() returns.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

    protected static final String OPEN_PASSWORD = "open-pass-1";
    protected static final String VIEW_PASSWORD = "view-pass-1";

    protected static final Queue<Runnable> BACKGROUND = new ArrayDeque<>();

    protected Context context;
    /** The launcher activity's controller, for the later steps of its lifecycle. */
    protected ActivityController<? extends Activity> started;

    @Before
    public void setUpJob() {
        context = RuntimeEnvironment.getApplication();
        BACKGROUND.clear();
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND::add);
    }

    @After
    public void tearDownJob() {
        PasswordFile.close(context);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!BACKGROUND.isEmpty()) {
            BACKGROUND.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected MainActivity launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(intent);
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        started = Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup();
        MainActivity main = (MainActivity) started.get();
        idle();
        return main;
    }

    protected static CharSequence title(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    /** Picks a toolbar menu item as a tap would. */
    protected static void menu(Activity activity, int itemId) {
        idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected static boolean menuVisible(Activity activity, int itemId) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    /** Builds the activity that the given one started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished child's result back to the activity that started it. */
    protected static void returnResult(Activity parent, Activity child) {
        Intent started = new Intent(child.getIntent()).setComponent(child.getComponentName());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T dialog(Activity activity, String tag) {
        idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row of a file browser dialog's list. */
    protected static void pickEntry(DialogFragment browser, String name) {
        ListView list = browser.getView().findViewById(R.id.entriesView);
        for (int i = 0; i < list.getCount(); i++) {
            File file = (File) list.getItemAtPosition(i);
            if (file.getName().equals(name)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    protected static File storage() {
        return Environment.getExternalStorageDirectory();
    }

    /** New file job from the main menu: fills the form and saves into the storage root. */
    protected NewFileActivity createFile(MainActivity main, String name) {
        NewFileActivity newFile = fillNewFile(main, name);
        DialogFragment save = dialog(newFile, "SaveFile");
        pickEntry(save, storage().getName());
        click(save.getView(), R.id.ibSave);
        returnResult(main, newFile);
        return newFile;
    }

    /** New file job from the main menu up to its save dialog, every field filled in. */
    protected NewFileActivity fillNewFile(MainActivity main, String name) {
        menu(main, R.id.action_new_file);
        NewFileActivity newFile = next(main, NewFileActivity.class);
        View root = newFile.findViewById(android.R.id.content);
        type(root, R.id.etFileName, name);
        type(root, R.id.etOpenPassword, OPEN_PASSWORD);
        type(root, R.id.etCfmOpenPassword, OPEN_PASSWORD);
        type(root, R.id.etViewPassword, VIEW_PASSWORD);
        type(root, R.id.etCfmViewPassword, VIEW_PASSWORD);
        click(root, R.id.fab);
        return newFile;
    }

    /** Opens the main screen on a file that the app's own code created with these accounts. */
    protected MainActivity launchWith(Account... accounts) throws Exception {
        PasswordFile pf = PasswordFile.create(new File(storage(), "vault").getPath(),
                OPEN_PASSWORD, VIEW_PASSWORD, "", context);
        for (Account account : accounts) {
            pf.addAccount(account);
        }
        pf.save(context);
        PasswordFile.setCurrent(pf, context);
        return launch();
    }

    /** A password stored the way the app stores it: encrypted under the view password. */
    protected Password password(String name, String text) throws Exception {
        byte[][] keyIV = PasswordUtil.getKeyIV(VIEW_PASSWORD, context);
        return new Password(name, PasswordUtil.encrypt(text, keyIV[0], keyIV[1]), null);
    }

    protected String plain(Password password) throws Exception {
        byte[][] keyIV = PasswordUtil.getKeyIV(VIEW_PASSWORD, context);
        return PasswordUtil.decrypt(password.getCipher(), keyIV[0], keyIV[1]);
    }

    protected static PasswordFile reopen(PasswordFile pf, String openPassword, Context context)
            throws Exception {
        return PasswordFile.open(pf.getPathName(), openPassword, context);
    }

    /** Long-presses a row and picks the context menu item whose title starts with the text. */
    protected static void contextItem(ListView list, int row, String title) {
        idle();
        list.getChildAt(row).performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().startsWith(title)) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " is not in the context menu");
    }

    /** Types into the view-password dialog and taps OK. */
    protected static void viewPassword(Activity activity, String password) {
        DialogFragment ask = dialog(activity, "InputViewPassword");
        type(ask.getView(), R.id.edit_password, password);
        click(ask.getView(), R.id.buttonOK);
    }

    /** Taps the view that shows this text, as a layout's android:onClick header is tapped. */
    protected static void clickText(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        found.get(found.size() - 1).performClick();
        idle();
    }
}
