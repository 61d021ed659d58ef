/*
 * Robolectric tests of the settings screens: which headers show with and without an open file, the
 * rules checked when the open and view passwords change, the view-password input mode, file
 * properties, help links and exit. Most tests open settings through the main menu and drive a
 * child screen by typing into fields and pressing its floating button. They then check the toast
 * text and reopen the current PasswordFile with the open password, so a change counts only if it
 * was saved. The main field holds the launched MainActivity so the helpers can reach its list and
 * menu.
 */
package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingsJobsTest extends JobTest {

    /**
     * These five headers apply only to an open file: the first test expects all of them GONE
     * before a file exists and VISIBLE after.
     */
    private static final int[] FILE_HEADERS = {R.id.pref_header_open_password,
            R.id.pref_header_view_password, R.id.pref_header_vp_input_time,
            R.id.pref_header_file_prop, R.id.pref_header_sp3};

    /**
     * Set at the start of each test; settings() and viewFirstPassword() read it, so they must run
     * only after that.
     */
    private MainActivity main;

    /**
     * Opens settings from the main menu and returns the activity that menu item started.
     */
    private PrefHeadersActivity settings() {
        menu(main, R.id.action_settings);
        return next(main, PrefHeadersActivity.class);
    }

    /**
     * Fills the old, new and confirm fields in that order, presses the floating button and asserts
     * the toast equals message, so each call checks exactly one validation outcome.
     */
    private static void change(Activity activity, String oldPassword, String newPassword,
                               String confirm, String message) {
        View root = activity.findViewById(android.R.id.content);
        type(root, R.id.etOldPassword, oldPassword);
        type(root, R.id.etNewPassword, newPassword);
        type(root, R.id.etCfmPassword, confirm);
        click(root, R.id.fab);
        assertEquals(message, toast());
    }

    /**
     * Opens the input-time header's dialog, tagged VpInputMode, checks the radio button for the
     * chosen mode, then calls idle() so the work started by the check finishes before the caller
     * continues.
     */
    private void setInputMode(PrefHeadersActivity settings, boolean firstTime) {
        settings.findViewById(R.id.pref_header_vp_input_time).performClick();
        View dialog = dialog(settings, "VpInputMode").getView();
        ((RadioButton) dialog.findViewById(firstTime ? R.id.rbFirstTime : R.id.rbEveryTime))
                .setChecked(true);
        idle();
    }

    /** Views the first account and returns the plain text of its first password. */
    private String viewFirstPassword() {
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Clicking the first row must not bring up the InputViewPassword dialog here, because
        // callers have already entered the view password once while in first-time mode; if it
        // appears, the test fails.
        idle();
        if (dialog(main, "InputViewPassword") != null) {
            fail("the view password was asked again");
        }
        ViewActivity view = next(main, ViewActivity.class);
        ((TabHost) view.findViewById(R.id.tabHost)).setCurrentTab(1);
        idle();
        // Tab 1 holds the passwords list; after the first row is clicked, its password_cipher view
        // is read and is expected to hold plain text.
        ListView passwords = view.findViewById(R.id.lvPasswords);
        passwords.performItemClick(passwords.getChildAt(0), 0, 0);
        return ((TextView) passwords.getChildAt(0).findViewById(R.id.password_cipher)).getText().toString();
    }

    @Test
    public void fileHeadersShowOnlyWhileAFileIsOpen() throws Exception {
        main = launch();
        PrefHeadersActivity settings = settings();
        for (int id : FILE_HEADERS) {
            assertEquals(View.GONE, settings.findViewById(id).getVisibility());
        }

        // Once a file is created and settings is opened again, the headers show and a new file's
        // input mode reads every-time.
        createFile(main, "vault");
        settings = settings();
        for (int id : FILE_HEADERS) {
            assertEquals(View.VISIBLE, settings.findViewById(id).getVisibility());
        }
        assertEquals(context.getString(R.string.text_every_time),
                ((TextView) settings.findViewById(R.id.tvVpInputMode)).getText().toString());
    }

    @Test
    public void openPasswordChangeChecksEachRuleThenOpensOnlyWithTheNewOne() throws Exception {
        main = launchWith();
        PrefHeadersActivity settings = settings();
        settings.findViewById(R.id.pref_header_open_password).performClick();
        PrefOpenPasswordActivity change = next(settings, PrefOpenPasswordActivity.class);

        // Each call breaks one rule and expects its own message, in this order: no old, no new, no
        // confirm, mismatch, wrong old, new equal to old, and new too short ("short", five
        // characters); the last call is valid and saves.
        change(change, "", "", "", context.getString(R.string.msg_no_old_password));
        change(change, OPEN_PASSWORD, "", "", context.getString(R.string.msg_no_new_password));
        change(change, OPEN_PASSWORD, "new-open-1", "", context.getString(R.string.msg_no_cfm_password));
        change(change, OPEN_PASSWORD, "new-open-1", "new-open-2", context.getString(R.string.msg_password_not_cfm));
        change(change, "wrong-open", "new-open-1", "new-open-1", context.getString(R.string.msg_invalid_old_password));
        change(change, OPEN_PASSWORD, OPEN_PASSWORD, OPEN_PASSWORD, context.getString(R.string.msg_old_password_equals_new));
        change(change, OPEN_PASSWORD, "short", "short", context.getString(R.string.msg_open_password_lt_8));
        change(change, OPEN_PASSWORD, "new-open-1", "new-open-1", context.getString(R.string.msg_save_file_ok));

        // The saved file must open with the new password and reject the old one with an
        // IllegalStateException carrying the invalid-file-or-password message.
        PasswordFile pf = PasswordFile.getCurrent();
        assertNotNull(reopen(pf, "new-open-1", context));
        try {
            reopen(pf, OPEN_PASSWORD, context);
            fail("the old open password still opens the file");
        } catch (IllegalStateException expected) {
            assertEquals(context.getString(R.string.msg_invalid_file_or_password), expected.getMessage());
        }
    }

    @Test
    public void viewPasswordChangeReencryptsPasswordsAndMovesTheRememberedKey() throws Exception {
        main = launchWith(new Account("mail", null, null, null,
                new ArrayList<>(Arrays.asList(password("web", "s3cret")))));
        PrefHeadersActivity settings = settings();
        // In first-time mode, one correct entry of the view password is enough, so
        // viewFirstPassword later must not be asked again even after the view password changes.
        setInputMode(settings, true);
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        viewPassword(main, VIEW_PASSWORD);
        next(main, ViewActivity.class);

        settings.findViewById(R.id.pref_header_view_password).performClick();
        PrefViewPasswordActivity change = next(settings, PrefViewPasswordActivity.class);
        // Only the wrong-old, unchanged and too-short cases are checked here, followed by a valid
        // change to new-view-1.
        change(change, "wrong-view", "new-view-1", "new-view-1", context.getString(R.string.msg_invalid_old_password));
        change(change, VIEW_PASSWORD, VIEW_PASSWORD, VIEW_PASSWORD, context.getString(R.string.msg_old_password_equals_new));
        change(change, VIEW_PASSWORD, "short", "short", context.getString(R.string.msg_view_password_lt_6));
        change(change, VIEW_PASSWORD, "new-view-1", "new-view-1", context.getString(R.string.msg_save_file_ok));

        // The screen must still show s3cret, and a fresh decrypt of the stored cipher with the key
        // and IV from new-view-1 must also give s3cret, which proves the passwords were
        // re-encrypted.
        assertEquals("s3cret", viewFirstPassword());
        PasswordFile saved = reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context);
        assertTrue(saved.checkViewPassword("new-view-1", context));
        // Index 0 holds the key and index 1 the IV, matching the argument order of decrypt below.
        byte[][] keyIV = PasswordUtil.getKeyIV("new-view-1", context);
        assertEquals("s3cret", PasswordUtil.decrypt(
                saved.getAccounts().get(0).getPasswords().get(0).getCipher(), keyIV[0], keyIV[1]));
    }

    @Test
    public void inputTimeIsSavedAndFirstTimeAsksOncePerOpenFile() throws Exception {
        main = launchWith(new Account("mail", null, null, null,
                new ArrayList<>(Arrays.asList(password("web", "s3cret")))));
        PrefHeadersActivity settings = settings();
        setInputMode(settings, true);
        TextView mode = settings.findViewById(R.id.tvVpInputMode);
        assertEquals(context.getString(R.string.text_first_time), mode.getText().toString());
        // The mode is checked both on screen and in the file reopened from disk, so it must be
        // saved and not only shown.
        assertEquals(PasswordFile.VP_INPUT_FIRST_TIME,
                reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context).getVpInputMode());

        ListView list = main.findViewById(R.id.listView);
        list.performItemClick(null, 0, 0);
        // Entering the view password once here lets the later view inside viewFirstPassword go
        // through without the dialog.
        viewPassword(main, VIEW_PASSWORD);
        next(main, ViewActivity.class);
        assertEquals("s3cret", viewFirstPassword());

        // Switching back to every-time must make the dialog appear on the very next row click.
        setInputMode(settings, false);
        assertEquals(context.getString(R.string.text_every_time), mode.getText().toString());
        list.performItemClick(null, 0, 0);
        assertNotNull(dialog(main, "InputViewPassword"));
    }

    @Test
    public void filePropertiesShowTheFileAndSaveTheDescription() throws Exception {
        main = launchWith();
        PrefHeadersActivity settings = settings();
        settings.findViewById(R.id.pref_header_file_prop).performClick();
        PrefFilePropActivity props = next(settings, PrefFilePropActivity.class);
        File file = new File(PasswordFile.getCurrent().getPathName());

        assertEquals("vault", ((TextView) props.findViewById(R.id.tvFileName)).getText().toString());
        // Size is shown in kilobytes with two decimals, so a 2048-byte file reads 2.00 KB.
        assertEquals(String.format("%.2f KB", file.length() / 1024f),
                ((TextView) props.findViewById(R.id.tvSize)).getText().toString());
        // For the last-modified time, the test only checks that some text is shown.
        assertTrue(((TextView) props.findViewById(R.id.tvLastModified)).getText().length() > 0);
        type(props.findViewById(android.R.id.content), R.id.etDescription, "family accounts");
        click(props.findViewById(android.R.id.content), R.id.fab);

        assertEquals(context.getString(R.string.msg_save_file_ok), toast());
        assertEquals("family accounts",
                reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context).getDescription());
    }

    @Test
    public void helpOffersHelpTextPcVersionAndRating() throws Exception {
        main = launch();
        PrefHeadersActivity settings = settings();
        clickText(settings, R.string.pref_title_help);
        PrefHelpActivity help = next(settings, PrefHelpActivity.class);

        clickText(help, R.string.pref_title_view_help);
        next(help, ViewHelpActivity.class);
        clickText(help, R.string.pref_title_pc_version);
        // Each help row starts an ACTION_VIEW intent; Robolectric records started intents, and
        // getNextStartedActivity returns them in order.
        Intent pc = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pc.getAction());
        assertEquals("https://downloads.example/pc/windows.html", pc.getDataString());
        clickText(help, R.string.pref_title_rate);
        Intent rate = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link points to the market entry for this app's own package name.
        assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());
    }

    @Test
    public void exitClosesAndSavesTheFileAndGoesHome() throws Exception {
        main = launchWith();
        PasswordFile pf = PasswordFile.getCurrent();
        // The test adds this account without calling save, so the reopened file can hold one
        // account only if exit saved it.
        pf.addAccount(new Account("mail", null, null, null, null));
        PrefHeadersActivity settings = settings();
        clickText(settings, R.string.pref_title_exit);

        // Exit starts the home screen and finishes settings; after returnResult hands settings
        // back to main, no file is current.
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(settings.isFinishing());
        returnResult(main, settings);
        assertNull(PasswordFile.getCurrent());
        assertEquals(1, reopen(pf, OPEN_PASSWORD, context).getAccounts().size());
    }
}
