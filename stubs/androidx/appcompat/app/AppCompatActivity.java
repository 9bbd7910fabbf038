// Stand-in for AndroidX AppCompat's AppCompatActivity, which Cordova's CordovaActivity and
// CordovaInterface name. AppCompat itself can't be built here (its resources need attributes that
// Debian's aapt lacks), and Cordova uses it only through plain Activity methods.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {
}
