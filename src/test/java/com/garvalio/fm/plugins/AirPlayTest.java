/*
 * Tests the fm.airplay play call end to end through Host. With all permissions granted, play
 * starts CastScreenActivity for a result, and the close result comes back to the host as
 * airplayClose with the position. A refused phone permission shows a toast and starts only the
 * permission request.
 */
package com.garvalio.fm.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.example.airplay.CastScreenActivity;
import com.garvalio.fm.core.Host;
import com.garvalio.fm.core.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {

    @Test
    public void playOpensTheCastScreenAndClosingGivesThePosition() {
        // All three permissions are granted, so play starts the cast screen without asking.
        Host host = Host.start(Permission.PHONE, Permission.STORAGE, Permission.LOCATION);
        host.run("fm.airplay", "play", "{\"urlString\":\"http://127.0.0.1/movie.mp4\",\"seekTime\":42000}", null);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(CastScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/movie.mp4", started.intent.getStringExtra("urlString"));

        CastScreenActivity cast = Robolectric.buildActivity(CastScreenActivity.class, started.intent).setup().get();
        cast.onBackPressed();
        assertEquals(2, shadowOf(cast).getResultCode());
        Intent result = shadowOf(cast).getResultIntent();
        // Hands the cast screen's result back to the host activity, as the system would after it
        // closes.
        shadowOf(host.activity).receiveResult(started.intent, 2, result);
        // The expected position equals the seekTime passed to play.
        assertEquals(42000, host.await("airplayClose"));
    }

    @Test
    public void aRefusedPhonePermissionOpensNothing() {
        Host host = Host.start(Permission.STORAGE, Permission.LOCATION);
        host.run("fm.airplay", "play", "{\"urlString\":\"http://127.0.0.1/movie.mp4\"}", null);
        // Answers request 22 with a single denial for the phone permission.
        host.fragment().onRequestPermissionsResult(22, Permission.PHONE, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        // Only the permission request was started, and no cast screen followed it.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }
}
