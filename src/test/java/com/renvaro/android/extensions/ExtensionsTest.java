/*
 * Exercises three extension classes under Robolectric: a PreferenceActivityBase subclass built in
 * code, ShowFragmentTabListener driven with hand-made fragment transactions, and SimpleMenuItem on
 * a SimpleMenu. Each test builds its host activity with buildActivity(...).setup(). The fragment
 * test idles the main looper after each commit so the transaction has run before its checks.
 */
package com.renvaro.android.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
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
import androidx.fragment.app.BackStackRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The preference screen base and the tab listener that shows a fragment. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

    /** A preference screen as the app builds one on PreferenceActivityBase. */
    public static class SettingsScreen extends PreferenceActivityBase {
        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getPreferenceManager, createPreferenceScreen and setPreferenceScreen are deprecated
            // framework preference calls, hence the suppression above. The single checkbox is the
            // item the test later finds at position 0 of the list adapter.
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            CheckBoxPreference wifiOnly = new CheckBoxPreference(this);
            wifiOnly.setTitle("Sync on Wi-Fi only");
            screen.addPreference(wifiOnly);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void preferenceScreenShowsItsListUnderAnActionBarWhoseUpGoesBack() {
        SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Walks up from the list itself to the view with android.R.id.content. If that view is
        // never met, the walk ends at null and the assertion below fails.
        View parent = list;
        while (parent != null && parent.getId() != android.R.id.content) {
            parent = (View) parent.getParent();
        }
        assertNotNull("the list is in the content frame", parent);
        assertEquals("Sync on Wi-Fi only", ((Preference) list.getAdapter().getItem(0)).getTitle());
        // Bitwise test of the home-as-up display option on the screen's action bar.
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // clickMenuItem returns true only when the activity handled the home item, and handling it
        // must finish the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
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
        // A generated id makes the container's id unique in this activity, and the listener places
        // its fragment by that id.
        container.setId(View.generateViewId());
        host.setContentView(container);
        DetailsFragment details = new DetailsFragment();
        ShowFragmentTabListener listener = new ShowFragmentTabListener(container.getId(), details, "details");

        // Transactions are built directly on the support fragment manager and passed in. The tab
        // argument is null, and only the transaction is used by the test.
        BackStackRecord select = new BackStackRecord(host.getSupportFragmentManager());
        listener.onTabSelected(null, select);
        // commitInternal(true) commits while allowing state loss. The idle that follows runs the
        // queued transaction before the checks.
        select.commitInternal(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(details, host.getSupportFragmentManager().findFragmentByTag("details"));
        assertEquals("Details", ((TextView) container.getChildAt(0)).getText().toString());

        BackStackRecord unselect = new BackStackRecord(host.getSupportFragmentManager());
        listener.onTabUnselected(null, unselect);
        unselect.commitInternal(true);
        shadowOf(Looper.getMainLooper()).idle();
        // No child left means unselecting took the fragment's view out of the container.
        assertEquals(0, container.getChildCount());
    }

    /** The item's setters chain, and its title and icon resources come through its menu's context. */
    @Test
    public void simpleMenuItemChainsItsSettersAndReadsResourcesThroughItsMenu() {
        ActivityBase host = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // The menu is built on the activity, so its items can resolve resource ids through that
        // context.
        MenuItem item = new SimpleMenuItem(new SimpleMenu(host), 1, 10, "Synchronise now");
        // Each setter returns the item, so the calls chain. The title set by resource id replaces
        // the title passed to the constructor.
        item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setTitle(android.R.string.ok)
                .setIcon(android.R.drawable.ic_menu_rotate);
        assertEquals(host.getString(android.R.string.ok), item.getTitle());
        assertNotNull(item.getIcon());
    }
}
