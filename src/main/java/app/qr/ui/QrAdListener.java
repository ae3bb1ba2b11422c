/*
 * Drives the banner of a CreateQR owner from ad callbacks, with all state held in the owner's
 * public fields. A failed load hides the banner and a successful one shows it. Clicks feed a
 * per-day counter that is saved through the owner's AdPreferences. A change in the current date
 * string resets the counter and stores the new date, while too many clicks on one date destroy the
 * banner.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR;

public final class QrAdListener extends AdListener {
    public final CreateQR ownerQr;

    public QrAdListener(CreateQR qr) {
        ownerQr = qr;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerQr.adView;
        if (viewGroup != null) {
            // View.GONE, so a banner that failed to load leaves no empty space.
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerQr.adView;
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
        String date = OutlinedCalls.currentDate(ownerQr.dateFormat);
        ownerQr.adShowCount++;
        CreateQR qr = ownerQr;
        AdPreferences preferences = qr.prefs;
        if (preferences != null) {
            preferences.setClickCount(qr.adShowCount);
        }
        // While lastDate is still null, areEqual returns false, so the first click ever goes to
        // the new-day branch below.
        if (Intrinsics.areEqual(ownerQr.lastDate, date)) {
            CreateQR sameDayQr = ownerQr;
            // Strict: with adShowLimit 2, banner.destroy() first runs on the third click of
            // the same day.
            if (sameDayQr.adShowCount > sameDayQr.adShowLimit) {
                AdView banner = sameDayQr.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR newDayQr = ownerQr;
        newDayQr.adShowCount = 0;
        newDayQr.lastDate = date;
        AdPreferences resetPreferences = newDayQr.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR savingQr = ownerQr;
        AdPreferences datePreferences = savingQr.prefs;
        if (datePreferences != null) {
            String savedDate = savingQr.lastDate;
            // checkNotNull throws a NullPointerException if the date just copied into lastDate was
            // null.
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
