/*
 * Reacts to banner ad callbacks on the Bookmark screen, keeping a daily tally of ad clicks in that
 * screen's usageCount and lastDate fields and persisting both through its AdPreferences when
 * present. Each click grows the tally. If the stored date differs from today, the tally is reset
 * to zero with the new date; otherwise passing maxUsageCount destroys the banner. Load success and
 * failure toggle the banner's visibility.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.Objects;

import studio.telvotor.qrdanbarcodescanner.Bookmark;

public final class BookmarkDateTracker extends AdListener {
    public final Bookmark owner;

    public BookmarkDateTracker(Bookmark bookmark) {
        this.owner = bookmark;
    }

    // Counts ad clicks per day; the count restarts when the date changes.
    @Override
    public void onAdClicked() {
        String str = OutlinedCalls.currentDate(this.owner.dateFormat);
        this.owner.usageCount++;
        AdPreferences adPreferences = this.owner.usageStore;
        if (adPreferences != null)
            adPreferences.setClickCount(this.owner.usageCount);
        // A null lastDate, before any date is stored, compares unequal and starts a new day.
        if (Objects.equals(this.owner.lastDate, str)) {
            // Strictly greater. With maxUsageCount 3, adView.destroy() first runs when
            // usageCount reaches 4, then on each later call.
            if (this.owner.usageCount > this.owner.maxUsageCount) {
                AdView adView = this.owner.adView;
                if (adView != null)
                    adView.destroy();
                return;
            }
        } else {
            // The new day's first click ends at 0, so the next click is counted as 1.
            this.owner.usageCount = 0;
            this.owner.lastDate = str;
            AdPreferences adPreferences1 = this.owner.usageStore;
            if (adPreferences1 != null)
                adPreferences1.setClickCount(this.owner.usageCount);
            AdPreferences adPreferences2 = this.owner.usageStore;
            if (adPreferences2 != null) {
                String str1 = this.owner.lastDate;
                adPreferences2.setDate(str1);
                return;
            }
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = this.owner.adView;
        // Visibility 8 is View.GONE, which also frees the banner's layout space; 0 in onAdLoaded
        // is View.VISIBLE.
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
