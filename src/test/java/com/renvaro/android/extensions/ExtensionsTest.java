package com.renvaro.android.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The preference screen base, the tab listener that shows a fragment, and the simple menu. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /** A preference screen as the app builds one on PreferenceActivityBase. */
    public static class SettingsScreen extends PreferenceActivityBase {
        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            CheckBoxPreference wifiOnly = new CheckBoxPreference(this);
            wifiOnly.setTitle("Sync on Wi-Fi only");
            screen.addPreference(wifiOnly);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void preferenceScreenShowsItsListUnderAnActionBarWhoseUpGoesBack() {
        ActivityController<SettingsScreen> controller = Robolectric.buildActivity(SettingsScreen.class).setup();
        SettingsScreen screen = controller.get();
        ListView list = screen.findViewById(android.R.id.list);
        View parent = list;
        while (parent != null && parent.getId() != android.R.id.content) {
            parent = (View) parent.getParent();
        }
        assertNotNull("the list is in the content frame", parent);
        assertEquals("Sync on Wi-Fi only", ((Preference) list.getAdapter().getItem(0)).getTitle());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertSame(screen, ApplicationBase.getForegroundActivity());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
        controller.pause();
        assertNull(ApplicationBase.getForegroundActivity());
    }

    /** A fragment showing one line of text. */
    public static class DetailsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(getActivity());
            text.setText("Details");
            return text;
        }
    }

    @Test
    public void tabListenerShowsItsFragmentWhileItsTabIsSelected() {
        ActivityBase host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        DetailsFragment details = new DetailsFragment();
        ShowFragmentTabListener listener = new ShowFragmentTabListener(container.getId(), details, "details");

        for (int round = 0; round < 2; round++) {
            a_2 select = new a_2(host.getSupportFragmentManager());
            listener.onTabSelected(null, select);
            select.h(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(details, host.getSupportFragmentManager().B("details"));
            assertEquals("Details", ((TextView) container.getChildAt(0)).getText().toString());

            a_2 unselect = new a_2(host.getSupportFragmentManager());
            listener.onTabUnselected(null, unselect);
            unselect.h(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(details.isAdded());
            assertEquals(0, container.getChildCount());
        }
    }

    @Test
    public void simpleMenuItemKeepsTitlesIconAndEnabledState() {
        ActivityBase host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        SimpleMenu menu = new SimpleMenu(host);
        MenuItem later = menu.add(0, 2, 20, "Settings");
        MenuItem item = menu.add(0, 1, 10, "Synchronise now");
        assertSame(item, menu.getItem(0));
        assertSame(later, menu.findItem(2));
        assertEquals("Synchronise now", item.getTitleCondensed());

        item.setTitleCondensed("Sync").setEnabled(false).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER)
                .setIcon(android.R.drawable.ic_menu_rotate);
        item.setTitle(android.R.string.ok);
        assertEquals(host.getString(android.R.string.ok), item.getTitle());
        assertEquals("Sync", item.getTitleCondensed());
        assertFalse(item.isEnabled());
        assertNotNull(item.getIcon());
        Drawable red = new ColorDrawable(0xffff0000);
        assertSame(red, item.setIcon(red).getIcon());
        assertNull(item.setIcon(0).getIcon());
    }
}
