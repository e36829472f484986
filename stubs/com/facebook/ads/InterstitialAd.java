// Stand-in for Facebook Audience Network's InterstitialAd, a full-screen video ad. It serves the
// video set with setServedVideo (by a setting or a test); with none set the load reports no fill.
// show() plays the video full screen; the ad is dismissed when the video ends or the viewer
// closes it. Nothing is ever paid. Listener calls arrive on the main thread.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

public class InterstitialAd implements Ad {

    private static String servedVideo;

    public static synchronized void setServedVideo(String videoUrl) {
        servedVideo = videoUrl;
    }

    private final Context context;
    private InterstitialAdListener listener;
    private String video;
    private Dialog dialog;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        synchronized (InterstitialAd.class) {
            video = AudienceNetworkAds.isInitialized(context) ? servedVideo : null;
        }
        final AdError error = !AudienceNetworkAds.isInitialized(context) ? AdError.INTERNAL_ERROR
                : video == null ? AdError.NO_FILL : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onError(InterstitialAd.this, error);
                } else {
                    listener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean show() {
        if (video == null) {
            return false;
        }
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        VideoView videoView = new VideoView(context);
        dialog.setContentView(videoView);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        videoView.setVideoURI(Uri.parse(video));
        dialog.show();
        videoView.start();
        return true;
    }

    @Override
    public void destroy() {
        listener = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        video = null;
    }
}
