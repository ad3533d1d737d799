// Stand-in for the app's compat base activity from an outside library (compat.CompatActivity):
// an androidx.appcompat.app.AppCompatActivity; the splash screen uses only the framework Activity
// API.
package compat;

import androidx.appcompat.app.AppCompatActivity;

public class CompatActivity extends AppCompatActivity {
}
