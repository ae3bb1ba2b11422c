/*
 * Reacts to banner ad callbacks for a CreateQR_wifi owner, reading and writing the owner's public
 * fields. A failed load hides the banner and a successful one shows it. Each click raises
 * adShowCount and saves it through the owner's AdPreferences. On the same date as lastAdDate, a
 * count above maxAdShows destroys the banner. On a new date the count restarts at 1 and both the
 * count and the date are saved, so the click that starts a day counts toward that day's limit.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_wifi;

public final class WifiAdListener extends AdListener {
    public final CreateQR_wifi ownerWifi;

    public WifiAdListener(CreateQR_wifi qrWifi) {
        ownerWifi = qrWifi;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerWifi.adView;
        if (viewGroup != null) {
            // View.GONE: a banner that failed to load is hidden and frees its space.
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerWifi.adView;
        if (viewGroup != null) {
            // 0 is View.VISIBLE, undoing the GONE set in onAdFailedToLoad() after a failure.
            viewGroup.setVisibility(0);
        }
    }

    @Override
    public void onAdClosed() {
    }

    // Counts ad clicks per day; the counter starts again when the date changes.
    @Override
    public void onAdClicked() {
        String date = OutlinedCalls.currentDate(ownerWifi.dateFormat);
        // The count is saved before the date check, so a click that changes the day first stores
        // the old count plus one, which the new-day branch then overwrites with 1.
        ownerWifi.adShowCount++;
        CreateQR_wifi wifi = ownerWifi;
        AdPreferences preferences = wifi.prefs;
        if (preferences != null) {
            preferences.setClickCount(wifi.adShowCount);
        }
        if (Intrinsics.areEqual(ownerWifi.lastAdDate, date)) {
            CreateQR_wifi sameDayWifi = ownerWifi;
            // Strict: maxAdShows 2 means banner.destroy() first runs on the third same-day click.
            if (sameDayWifi.adShowCount > sameDayWifi.maxAdShows) {
                AdView banner = sameDayWifi.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR_wifi newDayWifi = ownerWifi;
        // This click is the first of the new day.
        newDayWifi.adShowCount = 1;
        newDayWifi.lastAdDate = date;
        AdPreferences resetPreferences = newDayWifi.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(newDayWifi.adShowCount);
        }
        CreateQR_wifi savingWifi = ownerWifi;
        AdPreferences datePreferences = savingWifi.prefs;
        if (datePreferences != null) {
            String savedDate = savingWifi.lastAdDate;
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
