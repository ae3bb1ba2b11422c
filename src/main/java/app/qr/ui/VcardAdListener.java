/*
 * Binds banner ad callbacks to a CreateQR_vcard owner, whose public fields hold the banner view,
 * date format, click counter, last click date, limit and preferences. A load failure hides the
 * banner and a load success shows it. Each click raises the counter and saves it. A click on the
 * same date as lastAdDate destroys the banner once the limit is passed, while a click on a new
 * date resets the counter to 0 and records that date.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_vcard;

public final class VcardAdListener extends AdListener {
    public final CreateQR_vcard ownerVcard;

    public VcardAdListener(CreateQR_vcard qrVcard) {
        ownerVcard = qrVcard;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerVcard.adView;
        if (viewGroup != null) {
            // 8 is View.GONE, which removes the banner from the layout.
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerVcard.adView;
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
        String date = OutlinedCalls.currentDate(ownerVcard.dateFormat);
        ownerVcard.adShowCount++;
        CreateQR_vcard vcard = ownerVcard;
        AdPreferences preferences = vcard.prefs;
        if (preferences != null) {
            preferences.setClickCount(vcard.adShowCount);
        }
        // areEqual compares with equals() and is null-safe, so an unset lastAdDate counts as a new
        // day.
        if (Intrinsics.areEqual(ownerVcard.lastAdDate, date)) {
            CreateQR_vcard sameDayVcard = ownerVcard;
            // With maxAdShows 3, banner.destroy() first runs on the fourth same-day click.
            if (sameDayVcard.adShowCount > sameDayVcard.maxAdShows) {
                AdView banner = sameDayVcard.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR_vcard newDayVcard = ownerVcard;
        newDayVcard.adShowCount = 0;
        newDayVcard.lastAdDate = date;
        AdPreferences resetPreferences = newDayVcard.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR_vcard savingVcard = ownerVcard;
        AdPreferences datePreferences = savingVcard.prefs;
        if (datePreferences != null) {
            String savedDate = savingVcard.lastAdDate;
            // Throws if the date just copied into lastAdDate was null, before setDate() is called.
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
