package com.example.airplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * The cast screen for AirPlayApi.play. The receiving AirPlay / DLNA device can't be had here, so
 * the video plays on this screen in the device's stead, from seekTime. Closing it (back) returns
 * result code 2 with the position reached as currentPosition.
 */
public class CastScreenActivity extends Activity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("urlString")));
        videoView.seekTo(getIntent().getIntExtra("seekTime", 0));
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        setResult(2, new Intent().putExtra("currentPosition", videoView.getCurrentPosition()));
        finish();
    }
}
