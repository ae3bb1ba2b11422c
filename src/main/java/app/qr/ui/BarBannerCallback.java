/*
 * Reacts to banner ad events for a ResultCreateBAR activity by writing that activity's fields
 * directly. A finished load shows its adView, and a failed load hides it. Each click updates the
 * click counter and date kept on the activity and, when it is present, in its AdPreferences.
 */
package app.qr.ui;

import android.view.ViewGroup;

import com.common.support.outline.OutlinedCalls;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.ResultCreateBAR;

public final class BarBannerCallback extends AdListener {
   public final ResultCreateBAR resultBar;

   @Override
   public void onAdClosed() {
   }

   @Override
   public void onAdFailedToLoad(LoadAdError adError) {
      ViewGroup banner = this.resultBar.adView;
      if (banner != null) {
         // 8 is View.GONE, so after a failed load the banner takes no layout space.
         banner.setVisibility(8);
      }

   }

   @Override
   public void onAdLoaded() {
      ViewGroup banner = this.resultBar.adView;
      if (banner != null) {
         // 0 is View.VISIBLE.
         banner.setVisibility(0);
      }

   }

   // Counts ad clicks per day and resets the counter when the date changes.
   @Override
   public void onAdClicked() {
      String currentDate = OutlinedCalls.currentDate(this.resultBar.dateFormat);
      ResultCreateBAR activity = this.resultBar;
      // The click is stored before the date check. With lastDate from an earlier day and adCounter
      // 5, the count is written as 6 and then overwritten with 0 below, so the first click of a
      // new day ends at 0, not 1.
      int count = activity.adCounter + 1;
      activity.adCounter = count;
      AdPreferences prefs = activity.settings;
      if (prefs != null) {
         prefs.setClickCount(count);
      }

      if (Intrinsics.areEqual(this.resultBar.lastDate, currentDate)) {
         activity = this.resultBar;
         // A strict comparison: with adThreshold 3, bannerView.destroy() first runs on the fourth
         // counted click. It then runs again on every later click in the same branch.
         if (activity.adCounter > activity.adThreshold) {
            AdView bannerView = activity.adView;
            if (bannerView != null) {
               bannerView.destroy();
            }
         }
      } else {
         activity = this.resultBar;
         activity.adCounter = 0;
         activity.lastDate = currentDate;
         prefs = activity.settings;
         if (prefs != null) {
            prefs.setClickCount(0);
         }

         activity = this.resultBar;
         prefs = activity.settings;
         if (prefs != null) {
            // The date is read back from the field just set, and checkNotNull throws if
            // OutlinedCalls.currentDate returned null.
            currentDate = activity.lastDate;
            Intrinsics.checkNotNull(currentDate);
            prefs.setDate(currentDate);
         }
      }

   }

   public BarBannerCallback(ResultCreateBAR activity) {
      this.resultBar = activity;
   }
}
