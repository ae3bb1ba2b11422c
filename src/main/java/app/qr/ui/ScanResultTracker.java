/*
 * Applies a daily ad-click cap to the ResultScan screen's banner, using that screen's adCounter,
 * lastAdDate and adThreshold fields as shared state and saving the counter and date via its prefs
 * when set. The date string from adDateFormat decides whether a click belongs to the current day
 * or starts a new one. Only a same-day count past the threshold destroys the banner. Load
 * callbacks show or hide it.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.ResultScan;

public final class ScanResultTracker extends AdListener {
    public final ResultScan owner;

    public ScanResultTracker(ResultScan scan) {
        this.owner = scan;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String s = OutlinedCalls.currentDate(this.owner.adDateFormat);
        this.owner.adCounter++;
        AdPreferences adPreferences = this.owner.prefs;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.adCounter);
        // A null lastAdDate never matches, so the first click with no stored date resets.
        if (Objects.equals(this.owner.lastAdDate, s)) {
            // Strictly greater. With adThreshold 2, adView.destroy() runs from count 3 onward.
            if (this.owner.adCounter > this.owner.adThreshold) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // The triggering click is discarded on a new day: with adThreshold 2, destroy then
            // first runs on that day's fourth click.
            this.owner.adCounter = 0;
            this.owner.lastAdDate = s;
            AdPreferences adPreferences1 = this.owner.prefs;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(0);
            AdPreferences adPreferences2 = this.owner.prefs;
            if (adPreferences2 != null) {
                String str = this.owner.lastAdDate;
                adPreferences2.setDate(str);
                return;
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = this.owner.adView;
        if (viewGroup != null)
            viewGroup.setVisibility(8);
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = this.owner.adView;
        if (viewGroup != null)
            viewGroup.setVisibility(0);
    }

    @Override
    public void onAdClosed() {
    }
}
