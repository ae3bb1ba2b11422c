/*
 * Tracks ad clicks per calendar day for the ResultCreateQR screen, updating its clickCount and
 * lastDate fields and mirroring them into its prefs store when that store exists. Today's string
 * comes from the screen's dateFormat. A mismatch with lastDate resets the count to zero and
 * records the date, while a match with clickCount above adThreshold destroys the banner. Banner
 * visibility follows each load result.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.ResultCreateQR;

public final class ResultCreateQRTracker extends AdListener {
    public final ResultCreateQR owner;

    public ResultCreateQRTracker(ResultCreateQR qr) {
        this.owner = qr;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String s = OutlinedCalls.currentDate(this.owner.dateFormat);
        this.owner.clickCount++;
        AdPreferences adPreferences = this.owner.prefs;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.clickCount);
        // lastDate may be null at first; Objects.equals then returns false and the reset branch
        // runs.
        if (Objects.equals(this.owner.lastDate, s)) {
            // Strictly greater. With adThreshold 3, adView.destroy() runs once the count reaches
            // 4 and on every call after.
            if (this.owner.clickCount > this.owner.adThreshold) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // Zeroing after the increment means the click that opens a day is not kept, so with
            // adThreshold 3 the fifth click of that day is the first to destroy.
            this.owner.clickCount = 0;
            this.owner.lastDate = s;
            AdPreferences adPreferences1 = this.owner.prefs;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(0);
            AdPreferences adPreferences2 = this.owner.prefs;
            if (adPreferences2 != null) {
                String str = this.owner.lastDate;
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
