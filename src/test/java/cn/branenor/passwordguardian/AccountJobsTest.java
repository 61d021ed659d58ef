/*
 * Robolectric tests that drive the account jobs through the real screens: add, view, edit, delete,
 * open URL, find, and the refusal of blank names. Each test opens a vault through JobTest's launch
 * or launchWith. It moves through dialogs by their fragment tags and through child activities with
 * next and returnResult. Results are checked in the main list and by reopening the file from disk
 * with the open password. Stored passwords are compared after decrypting them with the view
 * password.
 */
package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountJobsTest extends JobTest {

    /**
     * The text a password row shows while it is hidden. Comparing a row's cipher field with it
     * tells masked rows from revealed ones.
     */
    private static final String MASK = "\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF\u25CF";

    /**
     * Copies into an ArrayList, because Arrays.asList alone gives a list of fixed size.
     */
    private static List<Password> list(Password... passwords) {
        return new ArrayList<>(Arrays.asList(passwords));
    }

    /**
     * Works for EditText fields too, since EditText is a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void addAccountAsksTheViewPasswordThenSavesTheNewAccount() throws Exception {
        // createFile leaves an empty file named vault open, so the add-account item is available.
        MainActivity main = launch();
        createFile(main, "vault");
        menu(main, R.id.action_add_account);
        DialogFragment ask = dialog(main, "InputViewPassword");
        // The dialog label joins the view-password title and the job's title with " - ".
        assertEquals(context.getString(R.string.title_view_password) + " - "
                + context.getString(R.string.title_activity_add_account), text(ask.getView(), R.id.label));
        // Five characters trips the minimum-length check of six before the password is compared at
        // all.
        viewPassword(main, "12345");
        assertEquals(context.getString(R.string.msg_view_password_lt_6), toast());
        viewPassword(main, "wrong-pass");
        assertEquals(context.getString(R.string.msg_invalid_password), toast());
        // After a wrong password the dialog is shown again with the rejected text still in it, so
        // the user can correct it.
        assertEquals("wrong-pass", ((EditText) dialog(main, "InputViewPassword").getView()
                .findViewById(R.id.edit_password)).getText().toString());
        viewPassword(main, VIEW_PASSWORD);

        AccountActivity account = next(main, AccountActivity.class);
        // The add item stays hidden on the details tab and only appears on the passwords tab,
        // index 1.
        assertFalse(menuVisible(account, R.id.miAdd));
        View root = account.findViewById(android.R.id.content);
        type(root, R.id.etName, "mail");
        type(root, R.id.etLoginName, "me");
        type(root, R.id.etUrl, "https://mail.example");
        ((TabHost) account.findViewById(R.id.tabHost)).setCurrentTab(1);
        assertTrue(menuVisible(account, R.id.miAdd));
        menu(account, R.id.miAdd);
        PasswordActivity password = next(account, PasswordActivity.class);
        View form = password.findViewById(android.R.id.content);
        type(form, R.id.etName, "web");
        type(form, R.id.etText, "s3cret");
        click(form, R.id.fab);
        // A finished child's result is handed back by hand through returnResult; only then does
        // the account screen see the new password.
        returnResult(account, password);
        assertEquals(1, ((ListView) account.findViewById(R.id.lvPasswords)).getCount());
        click(root, R.id.fab);
        returnResult(main, account);

        assertEquals("mail", ((Account) ((ListView) main.findViewById(R.id.listView))
                .getItemAtPosition(0)).getName());
        // reopen reads the file from disk, so these checks cover what was saved, not what is held
        // in memory.
        Account saved = reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context).getAccounts().get(0);
        assertEquals("me", saved.getLoginName());
        assertEquals("https://mail.example", saved.getUrl());
        // The stored cipher differs from the typed text, and decrypting it with the view password
        // gives the text back.
        assertNotEquals("s3cret", saved.getPasswords().get(0).getCipher());
        assertEquals("s3cret", plain(saved.getPasswords().get(0)));
    }

    @Test
    public void viewAccountMasksPasswordsUntilTappedAndOnLeavingTheTab() throws Exception {
        // Both passwords are encrypted the way the app stores them, so the view screen can decrypt
        // them.
        MainActivity main = launchWith(new Account("mail", "me", "https://mail.example", "work",
                list(password("web", "s3cret"), password("app", "pin-42"))));
        ((ListView) main.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        // Tapping an account row asks for the view password first and only then starts
        // ViewActivity.
        viewPassword(main, VIEW_PASSWORD);

        ViewActivity view = next(main, ViewActivity.class);
        View root = view.findViewById(android.R.id.content);
        assertEquals("mail", text(root, R.id.tvName));
        assertEquals("me", text(root, R.id.tvLoginName));
        assertEquals("https://mail.example", text(root, R.id.tvUrl));
        assertEquals("work", text(root, R.id.tvDescription));
        TabHost tabs = view.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        // Rows must be laid out before getChildAt can return them.
        idle();
        ListView passwords = view.findViewById(R.id.lvPasswords);
        View first = passwords.getChildAt(0);
        assertEquals(MASK, text(first, R.id.password_cipher));
        // A tap reveals only that row; a second tap hides it again, while the other row stays
        // masked throughout.
        passwords.performItemClick(first, 0, 0);
        assertEquals("s3cret", text(first, R.id.password_cipher));
        assertEquals(MASK, text(passwords.getChildAt(1), R.id.password_cipher));
        passwords.performItemClick(first, 0, 0);
        assertEquals(MASK, text(first, R.id.password_cipher));

        // Both rows revealed and then the tab switched: every row is masked again on leaving the
        // passwords tab.
        passwords.performItemClick(first, 0, 0);
        passwords.performItemClick(passwords.getChildAt(1), 1, 1);
        tabs.setCurrentTab(0);
        assertEquals(MASK, text(first, R.id.password_cipher));
        assertEquals(MASK, text(passwords.getChildAt(1), R.id.password_cipher));
    }

    @Test
    public void editAccountRewritesFieldsAndPasswords() throws Exception {
        MainActivity main = launchWith(new Account("mail", "me", "", "",
                list(password("web", "s3cret"), password("app", "pin-42"))));
        // The context menu item reads as the action text plus the account name; contextItem
        // matches it by prefix.
        contextItem(main.findViewById(R.id.listView), 0,
                context.getString(R.string.action_edit_account) + " mail");
        viewPassword(main, VIEW_PASSWORD);

        AccountActivity account = next(main, AccountActivity.class);
        View root = account.findViewById(android.R.id.content);
        assertEquals("mail", text(root, R.id.etName));
        assertEquals("me", text(root, R.id.etLoginName));
        type(root, R.id.etLoginName, "someone");
        ((TabHost) account.findViewById(R.id.tabHost)).setCurrentTab(1);
        idle();
        ListView passwords = account.findViewById(R.id.lvPasswords);
        // Tapping a password row opens the editor filled with its name and decrypted text.
        passwords.performItemClick(passwords.getChildAt(0), 0, 0);
        PasswordActivity password = next(account, PasswordActivity.class);
        View form = password.findViewById(android.R.id.content);
        assertEquals("web", text(form, R.id.etName));
        assertEquals("s3cret", text(form, R.id.etText));
        type(form, R.id.etText, "n3w-secret");
        click(form, R.id.fab);
        returnResult(account, password);
        // Deleting the second password, "app", leaves only the edited "web".
        contextItem(passwords, 1, context.getString(R.string.action_delete_password));
        assertEquals(1, passwords.getCount());
        click(root, R.id.fab);
        returnResult(main, account);

        Account saved = reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context).getAccounts().get(0);
        assertEquals("someone", saved.getLoginName());
        assertEquals(1, saved.getPasswordCount());
        assertEquals("web", saved.getPasswords().get(0).getName());
        assertEquals("n3w-secret", plain(saved.getPasswords().get(0)));
    }

    @Test
    public void deleteAccountConfirmsThenRemovesAndSaves() throws Exception {
        // The list is sorted by name, so "bank" is row 0 and "mail" is row 1. The row 1 delete
        // therefore targets mail, as the confirm text checks.
        MainActivity main = launchWith(new Account("mail", null, null, null, null),
                new Account("bank", null, null, null, null));
        ListView list = main.findViewById(R.id.listView);
        contextItem(list, 1, context.getString(R.string.action_delete_account));
        DialogFragment confirm = dialog(main, "ConfirmDelete");
        assertEquals(String.format(context.getString(R.string.delete_confirm_format_string), "mail"),
                text(confirm.getView(), R.id.tvMessage));
        // Confirming still asks for the view password before anything is removed and saved.
        click(confirm.getView(), R.id.buttonOK);
        viewPassword(main, VIEW_PASSWORD);

        assertEquals(1, list.getCount());
        assertEquals("bank", ((Account) list.getItemAtPosition(0)).getName());
        List<Account> saved = reopen(PasswordFile.getCurrent(), OPEN_PASSWORD, context).getAccounts();
        assertEquals(1, saved.size());
        assertEquals("bank", saved.get(0).getName());
    }

    @Test
    public void openUrlSendsViewIntentOrSaysItCannot() throws Exception {
        MainActivity main = launchWith(new Account("mail", null, "https://mail.example", null, null));
        ListView list = main.findViewById(R.id.listView);
        String item = context.getString(R.string.action_open_account_url) + " https://mail.example";
        contextItem(list, 0, item);
        // The URL is sent as an ACTION_VIEW intent with the address as its data.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://mail.example", sent.getDataString());

        // With activity checking on, Robolectric refuses to start an activity no app handles, so
        // the second try takes the failure path and shows the cannot-open toast.
        shadowOf(main.getApplication()).checkActivities(true);
        contextItem(list, 0, item);
        assertEquals(String.format(context.getString(R.string.msg_cannot_open_url),
                "https://mail.example"), toast());
    }

    @Test
    public void findMatchesEveryTextFieldInAnyCaseAndOrdersBothWays() throws Exception {
        // "kEy" matches a name (Keystone), a login (KEYuser), a URL (key.example) and a
        // description ("the Key"). omega matches none of them, so four rows remain.
        MainActivity main = launchWith(
                new Account("Keystone", null, null, null, null),
                new Account("beta", "KEYuser", null, null, null),
                new Account("gamma", null, "https://key.example", null, null),
                new Account("delta", null, null, "the Key", null),
                new Account("omega", "me", "https://omega.example", "none", null));
        ListView list = main.findViewById(R.id.listView);
        menu(main, R.id.action_find);
        View find = dialog(main, "Find").getView();
        type(find, R.id.edit_text, "kEy");
        ((RadioButton) find.findViewById(R.id.radioButtonDesc)).setChecked(true);
        click(find, R.id.buttonOK);

        assertEquals(4, list.getCount());
        String[] names = new String[4];
        for (int i = 0; i < 4; i++) {
            names[i] = ((Account) list.getItemAtPosition(i)).getName();
        }
        // Descending order ignores case: k > g > d > b. A case-sensitive order would have put
        // "Keystone" last, because 'K' sorts before 'b'.
        assertEquals(Arrays.asList("Keystone", "gamma", "delta", "beta"), Arrays.asList(names));
        // The title shows the file name, the count of rows now shown, and the app name.
        assertEquals("vault (4) - " + context.getString(R.string.app_name), title(main).toString());

        menu(main, R.id.action_find);
        find = dialog(main, "Find").getView();
        // The find dialog comes back with the last search text.
        assertEquals("kEy", text(find, R.id.edit_text));
        // Empty text lifts the filter. Ascending by name without regard to case gives beta, delta,
        // gamma, Keystone, omega.
        type(find, R.id.edit_text, "");
        ((RadioButton) find.findViewById(R.id.radioButtonAsc)).setChecked(true);
        click(find, R.id.buttonOK);
        assertEquals(5, list.getCount());
        assertEquals("beta", ((Account) list.getItemAtPosition(0)).getName());
        assertEquals("omega", ((Account) list.getItemAtPosition(4)).getName());
    }

    @Test
    public void blankNamesAreRefusedLikeEmptyOnes() throws Exception {
        // A vault with no accounts, so the account being added would be the first.
        MainActivity main = launchWith();
        menu(main, R.id.action_add_account);
        viewPassword(main, VIEW_PASSWORD);
        AccountActivity account = next(main, AccountActivity.class);
        ((TabHost) account.findViewById(R.id.tabHost)).setCurrentTab(1);
        menu(account, R.id.miAdd);
        PasswordActivity password = next(account, PasswordActivity.class);
        // A name of only spaces gets the same no-name message as an empty one, and the password
        // screen stays open.
        type(password.findViewById(android.R.id.content), R.id.etName, "  ");
        click(password.findViewById(android.R.id.content), R.id.fab);
        assertEquals(context.getString(R.string.msg_no_name), toast());
        assertFalse(password.isFinishing());

        View root = account.findViewById(android.R.id.content);
        type(root, R.id.etName, "  ");
        click(root, R.id.fab);
        assertEquals(context.getString(R.string.msg_no_name), toast());
        assertFalse(account.isFinishing());
        // Neither screen was finished, so the open file still holds no account.
        assertEquals(0, PasswordFile.getCurrent().getAccounts().size());
    }

    @Test
    public void aPasswordEditLeftUnsavedLeavesTheAccountAsItWas() throws Exception {
        // One account with one encrypted password, so the editor can show and change it.
        MainActivity main = launchWith(new Account("mail", null, null, null,
                list(password("web", "s3cret"))));
        contextItem(main.findViewById(R.id.listView), 0,
                context.getString(R.string.action_edit_account) + " mail");
        viewPassword(main, VIEW_PASSWORD);
        AccountActivity account = next(main, AccountActivity.class);
        ((TabHost) account.findViewById(R.id.tabHost)).setCurrentTab(1);
        idle();
        ListView passwords = account.findViewById(R.id.lvPasswords);
        passwords.performItemClick(passwords.getChildAt(0), 0, 0);
        PasswordActivity password = next(account, PasswordActivity.class);
        type(password.findViewById(android.R.id.content), R.id.etText, "n3w-secret");
        click(password.findViewById(android.R.id.content), R.id.fab);
        returnResult(account, password);
        // Back leaves the account screen without saving, so the edit returned from
        // PasswordActivity is dropped.
        account.onBackPressed();

        assertTrue(account.isFinishing());
        // The file still decrypts to the old text, "s3cret".
        assertEquals("s3cret", plain(PasswordFile.getCurrent().getAccounts().get(0)
                .getPasswords().get(0)));
    }
}
