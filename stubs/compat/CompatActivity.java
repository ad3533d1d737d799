// Stand-in for the app's compat base activity from an outside library (compat.CompatActivity):
// an AppCompatActivity (f.n_2 stand-in); the splash screen uses only the framework Activity API.
package compat;

import f.n_2;

public class CompatActivity extends n_2 {
}
