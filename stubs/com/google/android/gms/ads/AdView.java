/* Stand-in for the Google Mobile Ads SDK, which is not served here: no network, no real ads. */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner that shows a plain placeholder: a grey band with the word "Ad". */
public class AdView extends FrameLayout {
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.BLACK);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.LTGRAY);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density)));
        setOnClickListener(view -> {
            if (!destroyed && adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** Reports the ad as loaded on the main looper, so a listener set after this call hears it. */
    public void loadAd(AdRequest request) {
        // Always reports success and checks neither an ad size nor an ad unit ID, while the SDK
        // requires both before loading and can call onAdFailedToLoad.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * Does nothing here, while the SDK pauses the banner's refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    /** Stops the banner for good and hides it. */
    public void destroy() {
        destroyed = true;
        setVisibility(View.GONE);
    }
}
