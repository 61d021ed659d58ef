/*
 * Robolectric tests of the main screen as it first appears with no file open, and of the route
 * from its logo area to the help screen. Each test starts from launch() and then checks views,
 * menu items or the activity started next.
 */
package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;

public class LaunchAndHelpTest extends JobTest {

    @Test
    public void launchShowsEmptyListLogoAndFileMenu() throws Exception {
        MainActivity main = launch();

        // Only index 1 of the last permission request is checked, and it must be write access to
        // external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(context.getString(R.string.app_name), title(main).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLogo).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
        // With no file open, the new-file, open-file and settings items show, while add-account,
        // close and find stay hidden.
        assertTrue(menuVisible(main, R.id.action_new_file));
        assertTrue(menuVisible(main, R.id.action_open_file));
        assertTrue(menuVisible(main, R.id.action_settings));
        assertFalse(menuVisible(main, R.id.action_add_account));
        assertFalse(menuVisible(main, R.id.action_close_file));
        assertFalse(menuVisible(main, R.id.action_find));
    }

    @Test
    public void helpOnMainScreenOpensHelpText() throws Exception {
        MainActivity main = launch();
        ViewGroup logo = main.findViewById(R.id.llLogo);
        // The second child of the logo layout is clicked to reach help.
        logo.getChildAt(1).performClick();

        ViewHelpActivity help = next(main, ViewHelpActivity.class);
        assertTrue((help.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ArrayList<View> text = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(text,
                context.getString(R.string.text_help), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view in the help window must carry the full help string.
        assertEquals(1, text.size());
    }
}
