/*
 * Tests two screen helpers under Robolectric. The first is the select-location screen, fed fixes
 * through the shadow location manager. The second is ActionClickListener wrapped around the
 * Material clear-text, dropdown and password-toggle end-icon delegates. Each location fix is
 * followed by idling the main looper, so the screen's update has run before its text and button
 * are read. The icon checks build their views in code on a host activity and call the listener's
 * onClick directly.
 */
package com.renvaro.selfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.google.android.material.textfield.PasswordToggleEndIconDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The select-location screen and the input icons' shared click listener. */
@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    /**
     * Builds a fix for one provider, stamped with the current time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsAndNetworkFixesReachTheScreenAndItsButtonReturnsTheLatest() {
        SelectLocationActivity screen = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The screen's root layout holds the coordinates text at child 0 and the choose button at
        // child 1.
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        TextView shown = (TextView) layout.getChildAt(0);
        Button choose = (Button) layout.getChildAt(1);
        // Nothing can be chosen before the first fix arrives.
        assertFalse(choose.isEnabled());

        ShadowLocationManager locations = shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 51.5007, -0.1246));
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates show with six decimals, latitude first: 51.5007 and -0.1246 become
        // "51.500700, -0.124600".
        assertEquals("51.500700, -0.124600", shown.getText().toString());
        assertTrue(choose.isEnabled());

        locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.2053, 0.1218));
        shadowOf(Looper.getMainLooper()).idle();
        // A network fix replaces the GPS one, so the screen keeps the latest fix from either
        // provider.
        assertEquals("52.205300, 0.121800", shown.getText().toString());

        choose.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the latest fix, not the first, in the Latitude and Longitude extras.
        assertEquals(52.2053, result.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(0.1218, result.getDoubleExtra("Longitude", 0), 1e-9);
    }

    @Test
    public void inputIconsClearTheirTextRunTheirActionAndToggleThePasswordMaskKeepingTheCursor() {
        // Serves only as the context for the views built below; it is already set up.
        Activity host = Robolectric.buildActivity(SelectLocationActivity.class).setup().get();

        EditText search = new EditText(host);
        search.setText("Leeds");
        View clear = new View(host);
        new ActionClickListener(new ClearTextEndIconDelegate(search, clear), 2).onClick(clear);
        assertEquals("", search.getText().toString());
        // The clear icon hides once there is no text left to clear.
        assertEquals(View.GONE, clear.getVisibility());

        AutoCompleteTextView choice = new AutoCompleteTextView(host);
        choice.setAdapter(new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[] {"North", "South"}));
        // Attaching the field to the activity's window gives the popup somewhere to anchor.
        host.setContentView(choice);
        View arrow = new View(host);
        ActionClickListener dropDown = new ActionClickListener(new DropdownMenuEndIconDelegate(choice), 3);
        dropDown.onClick(arrow);
        assertTrue(choice.isPopupShowing());
        // A second click on the same listener closes the open list.
        dropDown.onClick(arrow);
        assertFalse(choice.isPopupShowing());

        EditText password = new EditText(host);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        password.setText("Secret99");
        // The cursor is placed at 3 to check that toggling keeps the selection instead of moving
        // it.
        password.setSelection(3);
        View eye = new View(host);
        ActionClickListener toggle = new ActionClickListener(new PasswordToggleEndIconDelegate(password, eye), 4);
        toggle.onClick(eye);
        // Unmasked means no transformation at all, and the eye view is marked activated.
        assertNull(password.getTransformationMethod());
        assertEquals(3, password.getSelectionEnd());
        assertTrue(eye.isActivated());
        toggle.onClick(eye);
        // Masking again restores the shared PasswordTransformationMethod instance.
        assertSame(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(3, password.getSelectionEnd());
        assertFalse(eye.isActivated());
    }
}
