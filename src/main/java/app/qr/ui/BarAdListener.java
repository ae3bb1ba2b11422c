/*
 * Reacts to banner ad events for a CreateBAR owner, keeping no state of its own and reading and
 * writing the owner's public fields instead. Load outcomes show or hide the owner's banner. Each
 * click updates a per-day click counter, which is also written to the owner's AdPreferences when
 * one is set. Once the counter passes the owner's limit on the same day, the banner is destroyed.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateBAR;

public final class BarAdListener extends AdListener {
    public final CreateBAR ownerBar;

    public BarAdListener(CreateBAR bar) {
        ownerBar = bar;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerBar.adView;
        if (viewGroup != null) {
            // 8 is View.GONE, so a banner that failed to load takes no layout space.
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerBar.adView;
        if (viewGroup != null) {
            viewGroup.setVisibility(0);
        }
    }

    @Override
    public void onAdClosed() {
    }

    // Counts ad clicks per day; the counter starts again when the date changes.
    @Override
    public void onAdClicked() {
        String date = OutlinedCalls.currentDate(ownerBar.dateFormat);
        // The counter is raised and saved before the date check, so on a new day the old count
        // plus one is written first and then replaced by 0 below.
        ownerBar.adShowCount++;
        CreateBAR bar = ownerBar;
        AdPreferences preferences = bar.settingsStore;
        if (preferences != null) {
            preferences.setClickCount(bar.adShowCount);
        }
        // areEqual is null-safe, so a lastAdDate that was never set differs from today's string
        // and takes the new-day branch.
        if (Intrinsics.areEqual(ownerBar.lastAdDate, date)) {
            CreateBAR sameDayBar = ownerBar;
            // Strict: with maxAdCount 3, banner.destroy() first runs on the fourth same-day click.
            if (sameDayBar.adShowCount > sameDayBar.maxAdCount) {
                AdView banner = sameDayBar.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateBAR newDayBar = ownerBar;
        newDayBar.adShowCount = 0;
        newDayBar.lastAdDate = date;
        AdPreferences resetPreferences = newDayBar.settingsStore;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateBAR savingBar = ownerBar;
        AdPreferences datePreferences = savingBar.settingsStore;
        if (datePreferences != null) {
            String savedDate = savingBar.lastAdDate;
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
