/*
 * Robolectric tests for the file jobs: creating, opening and closing a vault, and the folder
 * browsers used to save and open files. They check the order of the new-file form's checks, moving
 * through the save dialog, retrying after a wrong open password, and a file that vanishes before
 * it is opened. They also cover a close that saves pending changes on a background task behind a
 * progress dialog, and a close that cannot save. The last tests cover a close that ends while the
 * screen is stopped or after its process died.
 */
package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

public class FileJobsTest extends JobTest {

    /**
     * The suffix the toolbar title always ends with.
     */
    private String appName() {
        return context.getString(R.string.app_name);
    }

    /**
     * Taps save and checks the toast. Each step then fixes only the field the last message named,
     * so the test walks the checks in order.
     */
    private static void saveExpecting(Activity activity, String message) {
        click(activity.findViewById(android.R.id.content), R.id.fab);
        assertEquals(message, toast());
    }

    /** The save dialog's own label; its rows use the same id. */
    private static TextView fileNameLabel(View dialogView) {
        // The label is the first child of the save button's parent. The listed rows share its id,
        // so findViewById could return a row instead.
        return (TextView) ((ViewGroup) dialogView.findViewById(R.id.ibSave).getParent()).getChildAt(0);
    }

    @Test
    public void newFileChecksEachFieldInOrderThenSavesWhereTheNameIsFree() throws Exception {
        MainActivity main = launch();
        menu(main, R.id.action_new_file);
        NewFileActivity newFile = next(main, NewFileActivity.class);
        View root = newFile.findViewById(android.R.id.content);

        saveExpecting(newFile, context.getString(R.string.msg_no_file_name));
        type(root, R.id.etFileName, "vault");
        // The order of checks is: file name, open password empty, shorter than 8, longer than 500,
        // confirm mismatch, then the same for the view password with a minimum of 6.
        saveExpecting(newFile, context.getString(R.string.msg_open_password_cannot_empty));
        type(root, R.id.etOpenPassword, "1234567");
        saveExpecting(newFile, context.getString(R.string.msg_open_password_lt_8));
        // 501 characters, one past the 500 limit, used for both passwords.
        char[] tooLong = new char[501];
        Arrays.fill(tooLong, 'x');
        type(root, R.id.etOpenPassword, new String(tooLong));
        saveExpecting(newFile, context.getString(R.string.msg_open_password_gt_500));
        type(root, R.id.etOpenPassword, OPEN_PASSWORD);
        type(root, R.id.etCfmOpenPassword, OPEN_PASSWORD + "x");
        saveExpecting(newFile, context.getString(R.string.msg_open_password_not_cfm));
        type(root, R.id.etCfmOpenPassword, OPEN_PASSWORD);
        saveExpecting(newFile, context.getString(R.string.msg_view_password_cannot_empty));
        type(root, R.id.etViewPassword, "12345");
        saveExpecting(newFile, context.getString(R.string.msg_view_password_lt_6));
        type(root, R.id.etViewPassword, new String(tooLong));
        saveExpecting(newFile, context.getString(R.string.msg_view_password_gt_500));
        type(root, R.id.etViewPassword, VIEW_PASSWORD);
        type(root, R.id.etCfmViewPassword, "other-pass");
        saveExpecting(newFile, context.getString(R.string.msg_view_password_not_cfm));
        type(root, R.id.etCfmViewPassword, VIEW_PASSWORD);
        // A folder named taken that already holds a vault file, plus a plain file, so the save
        // browser has more than folders to list.
        assertTrue(new File(storage(), "taken").mkdirs());
        assertTrue(new File(storage(), "taken/vault").createNewFile());
        assertTrue(new File(storage(), "a-note").createNewFile());
        click(root, R.id.fab);

        DialogFragment save = dialog(newFile, "SaveFile");
        View dialogView = save.getView();
        ListView entries = dialogView.findViewById(R.id.entriesView);
        // The browser starts above the storage root, which is its first entry.
        assertEquals(6, entries.getCount());
        assertEquals(storage(), entries.getItemAtPosition(0));
        // Save stays hidden until a folder is entered.
        assertEquals(View.INVISIBLE, dialogView.findViewById(R.id.ibSave).getVisibility());

        pickEntry(save, storage().getName());
        pickEntry(save, "taken");
        // Inside taken the name vault is in use, so save stays hidden and the label names the
        // clash as taken/vault.
        assertEquals(View.INVISIBLE, dialogView.findViewById(R.id.ibSave).getVisibility());
        assertEquals(String.format(context.getString(R.string.already_exists_format),
                        "taken" + File.separator + "vault"),
                fileNameLabel(dialogView).getText().toString());
        // Up from taken goes back to the storage root, shown by its display name, where vault is
        // free and save appears.
        click(dialogView, R.id.ibUp);
        assertEquals(context.getString(R.string.dir_storage_name),
                ((TextView) dialogView.findViewById(R.id.tvDirName)).getText().toString());
        assertEquals("taken", ((File) entries.getItemAtPosition(0)).getName());
        assertEquals(View.VISIBLE, dialogView.findViewById(R.id.ibSave).getVisibility());
        click(dialogView, R.id.ibSave);
        returnResult(main, newFile);

        assertTrue(newFile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(newFile).getResultCode());
        File file = new File(storage(), "vault");
        // The file was written, became the current file and opens with the open password. The
        // title reads "vault (0)" and the logo gives way to the file menu.
        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), PasswordFile.getCurrent().getPathName());
        assertNotNull(PasswordFile.open(file.getPath(), OPEN_PASSWORD, context));
        assertEquals("vault (0) - " + appName(), title(main).toString());
        assertEquals(View.GONE, main.findViewById(R.id.llLogo).getVisibility());
        assertTrue(menuVisible(main, R.id.action_add_account));
        assertTrue(menuVisible(main, R.id.action_close_file));
        assertTrue(menuVisible(main, R.id.action_find));
    }

    @Test
    public void openFileAsksAgainAfterAWrongPasswordAndListsAccountsByName() throws Exception {
        MainActivity main = launch();
        // The file name carries an extension; the title drops it, showing "vault (2)", while the
        // password dialog keeps it.
        createFile(main, "vault.pgd");
        PasswordFile created = PasswordFile.getCurrent();
        // These accounts exist only in memory until the close just below saves them.
        created.addAccount(new Account("mail", null, null, null, null));
        created.addAccount(new Account("bank", null, null, null, null));
        menu(main, R.id.action_close_file);
        assertNull(PasswordFile.getCurrent());

        menu(main, R.id.action_open_file);
        DialogFragment browser = dialog(main, "OpenFile");
        pickEntry(browser, storage().getName());
        pickEntry(browser, "vault.pgd");

        DialogFragment ask = dialog(main, "InputOpenPassword");
        assertEquals(context.getString(R.string.title_open_password) + " - vault.pgd",
                ((TextView) ask.getView().findViewById(R.id.tvTitle)).getText().toString());
        type(ask.getView(), R.id.etPassword, "wrong-password");
        click(ask.getView(), R.id.btnOK);
        // A wrong password shows a toast, leaves no file open, and brings the dialog back with the
        // typed text kept.
        assertEquals(context.getString(R.string.msg_invalid_file_or_password), toast());
        assertNull(PasswordFile.getCurrent());
        ask = dialog(main, "InputOpenPassword");
        EditText typed = ask.getView().findViewById(R.id.etPassword);
        assertEquals("wrong-password", typed.getText().toString());

        typed.setText(OPEN_PASSWORD);
        click(ask.getView(), R.id.btnOK);
        assertNotNull(PasswordFile.getCurrent());
        ListView list = main.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        // Added as mail then bank, the accounts are listed by name: bank first.
        assertEquals("bank", ((Account) list.getItemAtPosition(0)).getName());
        assertEquals("mail", ((Account) list.getItemAtPosition(1)).getName());
        assertEquals("vault (2) - " + appName(), title(main).toString());
    }

    @Test
    public void openingAFileThatIsGoneOnlyTellsSo() throws Exception {
        MainActivity main = launch();
        File gone = new File(storage(), "gone");
        assertTrue(gone.createNewFile());
        menu(main, R.id.action_open_file);
        DialogFragment browser = dialog(main, "OpenFile");
        pickEntry(browser, storage().getName());
        // The file is deleted after it is listed but before it is tapped.
        assertTrue(gone.delete());
        pickEntry(browser, "gone");

        assertEquals(String.format(context.getString(R.string.msg_file_not_exists), "gone"), toast());
        // Only the toast appears; no password is asked for.
        assertNull(dialog(main, "InputOpenPassword"));
    }

    @Test
    public void closeFileSavesPendingChangesAndEmptiesTheList() throws Exception {
        MainActivity main = launch();
        createFile(main, "vault");
        PasswordFile.getCurrent().addAccount(new Account("mail", null, null, null, null));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Called twice without idle between, so the first close is still queued when the second
        // arrives and is refused with a toast.
        menu.performIdentifierAction(R.id.action_close_file, 0);
        menu.performIdentifierAction(R.id.action_close_file, 0);
        assertEquals(context.getString(R.string.msg_last_task_not_complete), toast());
        // Running only the main looper shows the progress dialog while the close waits in the
        // background queue.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(context.getString(R.string.progress_msg_close_file),
                shadowOf(progress).getMessage().toString());
        // idle runs the queued close, which dismisses the progress dialog when it ends.
        idle();
        assertFalse(progress.isShowing());

        assertNull(PasswordFile.getCurrent());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
        assertEquals(appName(), title(main).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLogo).getVisibility());
        assertFalse(menuVisible(main, R.id.action_close_file));
        // Reopening from disk shows the pending account was saved by the close.
        PasswordFile reopened = PasswordFile.open(new File(storage(), "vault").getPath(), OPEN_PASSWORD, context);
        assertEquals("mail", reopened.getAccounts().get(0).getName());
    }

    /** Enters storage/a/b, then goes Up after another app has removed a. */
    private static void upIntoAFolderThatIsGone(DialogFragment browser) {
        // Creates storage/a/b, enters it, then removes both folders on disk.
        File gone = new File(storage(), "a");
        assertTrue(new File(gone, "b").mkdirs());
        pickEntry(browser, storage().getName());
        pickEntry(browser, "a");
        pickEntry(browser, "b");
        assertTrue(new File(gone, "b").delete() && gone.delete());
        // Up from b lands on a, which can no longer be listed and is shown with no entries instead
        // of failing.
        click(browser.getView(), R.id.ibUp);
        assertEquals("a", ((TextView) browser.getView().findViewById(R.id.tvDirName)).getText().toString());
        assertEquals(0, ((ListView) browser.getView().findViewById(R.id.entriesView)).getCount());
    }

    @Test
    public void bothFileBrowsersShowAFolderThatCannotBeListedAsEmpty() throws Exception {
        MainActivity main = launch();
        menu(main, R.id.action_open_file);
        upIntoAFolderThatIsGone(dialog(main, "OpenFile"));
        // The same check in the new-file job's save browser.
        NewFileActivity newFile = fillNewFile(main, "vault");
        upIntoAFolderThatIsGone(dialog(newFile, "SaveFile"));
    }

    @Test
    public void aCloseThatCannotSaveKeepsTheFileAndItsChangesOpen() throws Exception {
        MainActivity main = launchWith();
        PasswordFile.getCurrent().addAccount(new Account("mail", null, null, null, null));
        File file = new File(storage(), "vault");
        // Replacing the vault file with a folder makes the save during close fail.
        assertTrue(file.delete() && file.mkdir());
        menu(main, R.id.action_close_file);
        // The failed close shows a message, and the file stays current with its title unchanged.
        assertNotNull(toast());
        assertNotNull(PasswordFile.getCurrent());
        assertEquals("vault (0) - " + appName(), title(main).toString());

        // With the folder gone, the next close can write the file, and the pending account reaches
        // disk.
        assertTrue(file.delete());
        menu(main, R.id.action_close_file);
        assertNull(PasswordFile.getCurrent());
        assertEquals("mail", PasswordFile.open(file.getPath(), OPEN_PASSWORD, context)
                .getAccounts().get(0).getName());
    }

    /** Starts closing a file with one account, then leaves the app before the close ends. */
    private MainActivity leaveWhileClosing(Bundle state) throws Exception {
        // The close is picked without idle, and the main looper alone then runs, so the close task
        // stays queued in the background.
        MainActivity main = launchWith(new Account("mail", null, null, null, null));
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_close_file, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is paused, saves its state into the given bundle, and stops while the close
        // is still pending.
        started.pause().saveInstanceState(state).stop();
        return main;
    }

    @Test
    public void aCloseThatEndsWhileTheAppIsAwayShowsOnReturn() throws Exception {
        MainActivity main = leaveWhileClosing(new Bundle());
        // The close runs while the screen is stopped; its result must still show once the screen
        // is restarted and resumed.
        idle();
        started.restart().resume();
        idle();

        assertNull(PasswordFile.getCurrent());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
        assertEquals(appName(), title(main).toString());
    }

    @Test
    public void aScreenRestoredAfterTheProcessDiedTakesNewTasks() throws Exception {
        Bundle state = new Bundle();
        MainActivity main = leaveWhileClosing(state);
        // The process dies, and its task and open file with it.
        BACKGROUND.clear();
        PasswordFile.close(context);

        // A fresh activity built from the saved state must accept new jobs, even though that state
        // was saved mid-close.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent())
                .setup(state).get();
        menu(restored, R.id.action_open_file);
        DialogFragment browser = dialog(restored, "OpenFile");
        pickEntry(browser, storage().getName());
        pickEntry(browser, "vault");
        DialogFragment ask = dialog(restored, "InputOpenPassword");
        type(ask.getView(), R.id.etPassword, OPEN_PASSWORD);
        click(ask.getView(), R.id.btnOK);
        // launchWith saved the account to disk before the close began, so the reopened file shows
        // one.
        assertEquals("vault (1) - " + appName(), title(restored).toString());
    }
}
