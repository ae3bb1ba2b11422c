package app.qr.ui;

import android.view.ViewGroup;

import d.a.a.a.a;
import d.b.b.a.a.c_2;
import d.b.b.a.a.i;
import d.b.b.a.a.k;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.CreateQR_sms;

/**
 * Ad callbacks for one CreateQR_sms screen; each step skips quietly if adView or prefs is null.
 */
public final class SmsAdListener extends c_2 {
    public final CreateQR_sms ownerSms;

    public SmsAdListener(CreateQR_sms qrSms) {
        ownerSms = qrSms;
    }

    @Override
    public void c(k adError) {
        ViewGroup viewGroup = ownerSms.adView;
        if (viewGroup != null) {
            viewGroup.setVisibility(8);
        }
    }

    @Override
    public void e() {
        ViewGroup viewGroup = ownerSms.adView;
        if (viewGroup != null) {
            viewGroup.setVisibility(0);
        }
    }

    @Override
    public void b() {
    }

    // Counts ad clicks per day; the counter starts again when the date changes.
    @Override
    public void B() {
        String date = a.l(ownerSms.dateFormat);
        // The in-memory counter rises even when prefs is null, so only storing is skipped.
        ownerSms.adCounter++;
        CreateQR_sms sms = ownerSms;
        AdPreferences preferences = sms.prefs;
        if (preferences != null) {
            preferences.setClickCount(sms.adCounter);
        }
        if (Intrinsics.areEqual(ownerSms.lastDate, date)) {
            CreateQR_sms sameDaySms = ownerSms;
            // Strict test: adLimit 4 lets four clicks pass, and banner.a() runs from the fifth.
            if (sameDaySms.adCounter > sameDaySms.adLimit) {
                i banner = sameDaySms.adView;
                if (banner != null) {
                    banner.a();
                }
                return;
            }
            return;
        }
        CreateQR_sms newDaySms = ownerSms;
        newDaySms.adCounter = 0;
        newDaySms.lastDate = date;
        AdPreferences resetPreferences = newDaySms.prefs;
        if (resetPreferences != null) {
            resetPreferences.setClickCount(0);
        }
        CreateQR_sms savingSms = ownerSms;
        AdPreferences datePreferences = savingSms.prefs;
        if (datePreferences != null) {
            String savedDate = savingSms.lastDate;
            // Cannot fail on a value set above unless the date string itself was null.
            Intrinsics.checkNotNull(savedDate);
            datePreferences.setDate(savedDate);
        }
    }
}
