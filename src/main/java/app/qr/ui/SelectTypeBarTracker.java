/*
 * Keeps a per-day count of banner ad clicks for the SelectTypeBAR screen in that screen's
 * dailyCount and lastDate fields, saving them through its settings store when present. Each click
 * increments dailyCount. A different date from dateFormat zeroes the count and records the date;
 * on the same date, a count above maxDaily destroys the banner. Load success shows the banner and
 * failure hides it.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.SelectTypeBAR;

public final class SelectTypeBarTracker extends AdListener {
    public final SelectTypeBAR owner;

    public SelectTypeBarTracker(SelectTypeBAR bar) {
        this.owner = bar;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String s = OutlinedCalls.currentDate(this.owner.dateFormat);
        this.owner.dailyCount++;
        AdPreferences adPreferences = this.owner.settings;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.dailyCount);
        // A still-null lastDate fails the comparison, so the first recorded click starts a day.
        if (Objects.equals(this.owner.lastDate, s)) {
            // Strictly greater. With maxDaily 3, adView.destroy() first runs when dailyCount
            // reaches 4, then on each later call.
            if (this.owner.dailyCount > this.owner.maxDaily) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // Zeroing follows the increment, so on a day that starts here, with maxDaily 3, the
            // fifth click rather than the fourth triggers destroy.
            this.owner.dailyCount = 0;
            this.owner.lastDate = s;
            AdPreferences adPreferences1 = this.owner.settings;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(0);
            AdPreferences adPreferences2 = this.owner.settings;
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
