/*
 * Caps banner ad clicks per day for ScannerActivity, where scanCount holds the day's ad clicks and
 * currentDate the day they belong to. Both live on the activity and are saved through its settings
 * store when present. A click on an unchanged day that pushes scanCount past maxScanCount destroys
 * the banner, while a changed date zeroes the count and stores the new day. Load outcomes set the
 * banner's visibility.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.ScannerActivity;

public final class ScannerActivityTracker extends AdListener {
    public final ScannerActivity owner;

    public ScannerActivityTracker(ScannerActivity activity) {
        this.owner = activity;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String s = OutlinedCalls.currentDate(this.owner.dateFormat);
        this.owner.scanCount++;
        AdPreferences adPreferences = this.owner.settings;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.scanCount);
        // With currentDate still null, the comparison fails and the click is handled as a new day.
        if (Objects.equals(this.owner.currentDate, s)) {
            // Strictly greater. With maxScanCount 3, adView.destroy() first runs when scanCount
            // reaches 4, then on every later call that day.
            if (this.owner.scanCount > this.owner.maxScanCount) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // The reset follows the increment, so the day's first click is not counted; with
            // maxScanCount 3, a day begun here reaches destroy on its fifth click.
            this.owner.scanCount = 0;
            this.owner.currentDate = s;
            AdPreferences adPreferences1 = this.owner.settings;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(0);
            AdPreferences adPreferences2 = this.owner.settings;
            if (adPreferences2 != null) {
                String str = this.owner.currentDate;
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
