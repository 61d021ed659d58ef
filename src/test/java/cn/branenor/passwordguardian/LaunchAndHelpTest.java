package cn.branenor.passwordguardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class LaunchAndHelpTest extends JobTest {

    @Test
    public void launchShowsEmptyListLogoAndFileMenu() throws Exception {
        MainActivity main = launch();

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[1]);
        assertEquals(context.getString(R.string.app_name), title(main).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llLogo).getVisibility());
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getCount());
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
        logo.getChildAt(1).performClick();

        ViewHelpActivity help = next(main, ViewHelpActivity.class);
        TextView text = (TextView) ((ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)
                .findViewById(R.id.toolbar).getParent()).getChildAt(1)).getChildAt(0);
        assertEquals(context.getString(R.string.text_help), text.getText().toString());
    }
}
