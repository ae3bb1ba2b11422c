/*
 * Handles banner ad events for a CreateQR_sms owner, working only through the owner's public
 * fields. Load results hide or reveal the banner. Each click raises adCounter, writes it to
 * adprefs, and compares qrExpiryDt with the date string that OutlinedCalls.currentDate returns for
 * sdf. On the same date, a counter above qrLength destroys the banner. On another date the counter
 * drops to 0, and both the counter and the new date are saved.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_sms;

public final class SmsAdListener extends AdListener {
    public final CreateQR_sms ownerSms;

    public SmsAdListener(CreateQR_sms qrSms) {
        ownerSms = qrSms;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        ViewGroup viewGroup = ownerSms.adView;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void onAdLoaded() {
        ViewGroup viewGroup = ownerSms.adView;
        // 0 is View.VISIBLE, so a later successful load undoes an earlier hide.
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
        String date = OutlinedCalls.currentDate(ownerSms.sdf);
        ownerSms.adCounter++;
        CreateQR_sms sms = ownerSms;
        AdPreferences preferences = sms.adprefs;
        if (preferences != null) {
            preferences.setClickCount(sms.adCounter);
        }
        if (Intrinsics.areEqual(ownerSms.qrExpiryDt, date)) {
            CreateQR_sms sameDaySms = ownerSms;
            // Strict test: qrLength 5 lets five clicks pass, and banner.destroy() runs from the sixth.
            if (sameDaySms.adCounter > sameDaySms.qrLength) {
                AdView banner = sameDaySms.adView;
                if (banner != null) {
                    banner.destroy();
                }
                return;
            }
            return;
        }
        CreateQR_sms newDaySms = ownerSms;
        // Trace: yesterday's count 7 becomes 8 and is saved above, then drops to 0 here. Today's
        // next click makes it 1 before the qrLength test.
        newDaySms.adCounter = 0;
        newDaySms.qrExpiryDt = date;
        AdPreferences resetPreferences = newDaySms.adprefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR_sms savingSms = ownerSms;
        AdPreferences datePreferences = savingSms.adprefs;
        if (datePreferences != null) {
            String savedDate = savingSms.qrExpiryDt;
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
