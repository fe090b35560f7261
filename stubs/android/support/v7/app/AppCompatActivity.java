/*
 * Stand-in for appcompat-v7's AppCompatActivity: appcompat's own dependencies are not served,
 * so this is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
