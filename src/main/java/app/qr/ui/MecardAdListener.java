/*
 * Listens to banner ad events for a CreateQR_mecard owner and works entirely on that owner's
 * public fields, including the sd date format, adCounter, date, adLimit and prefs. Load outcomes
 * show or hide the banner. Each click advances a per-day counter stored through AdPreferences, and
 * the banner is destroyed once the counter exceeds adLimit on the same day.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_mecard;

public final class MecardAdListener extends AdListener {
    public final CreateQR_mecard ownerMecard;

    public MecardAdListener(CreateQR_mecard qrMecard) {
        ownerMecard = qrMecard;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerMecard.adView;
        if (viewGroup != null) {
            // 8 is View.GONE; onAdLoaded() sets 0 to show it again.
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerMecard.adView;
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
        String date = OutlinedCalls.currentDate(ownerMecard.sd);
        // The new count is saved before the date comparison, so a click that changes the day first
        // stores the old count plus one, and the reset below then overwrites it with 0.
        ownerMecard.adCounter++;
        CreateQR_mecard mecard = ownerMecard;
        AdPreferences preferences = mecard.prefs;
        if (preferences != null) {
            preferences.setClickCount(mecard.adCounter);
        }
        if (Intrinsics.areEqual(ownerMecard.date, date)) {
            CreateQR_mecard sameDayMecard = ownerMecard;
            // Strict comparison: with adLimit 3, clicks one to three pass and banner.destroy()
            // first runs on the fourth. Later same-day clicks call it again.
            if (sameDayMecard.adCounter > sameDayMecard.adLimit) {
                AdView banner = sameDayMecard.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR_mecard newDayMecard = ownerMecard;
        newDayMecard.adCounter = 0;
        newDayMecard.date = date;
        AdPreferences resetPreferences = newDayMecard.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR_mecard savingMecard = ownerMecard;
        AdPreferences datePreferences = savingMecard.prefs;
        if (datePreferences != null) {
            String savedDate = savingMecard.date;
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
