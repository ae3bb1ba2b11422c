/*
 * Enforces a per-day ad-click limit for ScannerActivityQuick, using that activity's scanCount as
 * the click tally and dateKey as the day it belongs to. Both are persisted through its preferences
 * object when one is set. Clicks on the same day past adScanInterval destroy the banner; a click
 * on a different day restarts the tally at zero and records that day. Banner visibility follows
 * load success or failure.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.ScannerActivityQuick;

public final class ScannerQuickTracker extends AdListener {
    public final ScannerActivityQuick owner;

    public ScannerQuickTracker(ScannerActivityQuick quick) {
        this.owner = quick;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String s = OutlinedCalls.currentDate(this.owner.dateFormat);
        this.owner.scanCount++;
        AdPreferences adPreferences = this.owner.preferences;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.scanCount);
        // dateKey is compared with Objects.equals, so a null key just starts a new day.
        if (Objects.equals(this.owner.dateKey, s)) {
            // Strictly greater. With adScanInterval 3, adView.destroy() first runs when
            // scanCount reaches 4, then on each later call that day.
            if (this.owner.scanCount > this.owner.adScanInterval) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // The tally is zeroed after the increment, so a day's opening click leaves scanCount
            // at 0 and the next makes it 1.
            this.owner.scanCount = 0;
            this.owner.dateKey = s;
            AdPreferences adPreferences1 = this.owner.preferences;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(0);
            AdPreferences adPreferences2 = this.owner.preferences;
            if (adPreferences2 != null) {
                String str = this.owner.dateKey;
                adPreferences2.setDate(str);
                return;
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // 8 is View.GONE here, and 0 in onAdLoaded is View.VISIBLE.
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
