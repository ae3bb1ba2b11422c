/*
 * Handles banner ad callbacks for a CreateQR_email screen and shares all its state through that
 * owner's public fields. A load result switches the banner between visible and gone. A click
 * raises the owner's daily click counter and copies it into the owner's AdPreferences. The counter
 * is then checked against the owner's limit, or, when the date string has changed, a new day
 * starts: the counter is reset and the new date is saved.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_email;

public final class EmailAdListener extends AdListener {
    public final CreateQR_email ownerEmail;

    public EmailAdListener(CreateQR_email qrEmail) {
        ownerEmail = qrEmail;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerEmail.adView;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerEmail.adView;
        if (viewGroup != null) {
            // 0 is View.VISIBLE, which brings back a banner hidden by an earlier failed load.
            viewGroup.setVisibility(0);
        }
    }

    @Override
    public void onAdClosed() {
    }

    // Counts ad clicks per day; the counter starts again when the date changes.
    @Override
    public void onAdClicked() {
        String date = OutlinedCalls.currentDate(ownerEmail.dateFormat);
        ownerEmail.adShowCount++;
        CreateQR_email email = ownerEmail;
        AdPreferences preferences = email.prefs;
        if (preferences != null) {
            preferences.setClickCount(email.adShowCount);
        }
        if (Intrinsics.areEqual(ownerEmail.lastDate, date)) {
            CreateQR_email sameDayEmail = ownerEmail;
            // Uses >, not >=: with adShowLimit 5 the sixth same-day click reaches banner.destroy().
            if (sameDayEmail.adShowCount > sameDayEmail.adShowLimit) {
                AdView banner = sameDayEmail.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR_email newDayEmail = ownerEmail;
        // Reset to 0, so after a day change the next same-day click makes the count 1. For
        // example, a stored count of 4 from yesterday becomes 5, is saved, then drops to 0 here.
        newDayEmail.adShowCount = 0;
        newDayEmail.lastDate = date;
        AdPreferences resetPreferences = newDayEmail.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR_email savingEmail = ownerEmail;
        AdPreferences datePreferences = savingEmail.prefs;
        if (datePreferences != null) {
            String savedDate = savingEmail.lastDate;
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
