/*
 * An activity that hands its setup, key presses and new intents to Model.
 */
package com.garvalio.tower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garvalio.fm.core.Model;

public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Model.init(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that Model does not handle get the default Activity handling, for example back
        // closing the activity.
        return Model.onKeyDown(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Model.onNewIntent(intent);
    }
}
