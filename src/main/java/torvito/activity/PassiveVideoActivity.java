package torvito.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import torvito.core.Config;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.moolocker.R;

/**
 * Plays one video ad and closes when it is dismissed, or at once when none can be loaded.
 */
public class PassiveVideoActivity extends AppCompatActivity implements InterstitialAdListener {
    private InterstitialAd videoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passive_video);

        // The debug switch Config.videoEnabled turned off closes the screen at once.
        if (!Config.videoEnabled) {
            finish();
            return;
        }

        videoAd = new InterstitialAd(this, Config.adPlacementId);
        videoAd.setAdListener(this);
        videoAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        if (videoAd != null) {
            videoAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        videoAd.show();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        finish();
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        finish();
    }
}
