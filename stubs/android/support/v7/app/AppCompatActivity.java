// Stand-in for the support library's AppCompatActivity (served only as an .aar): a platform
// Activity whose support action bar is the platform's own.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return (actionBar != null ? new ActionBar(actionBar) : null);
    }
}
