package app.qr.ui;

import android.view.ViewGroup;

import d.a.a.a.a;
import d.b.b.a.a.c_2;
import d.b.b.a.a.i;
import d.b.b.a.a.k;

import e.j.b.d_2;

import studio.telvotor.qrdanbarcodescanner.ResultCreateBAR;

/**
 * Banner callback for ResultCreateBAR. It shows or hides that activity's adView and tracks a click
 * count against adThreshold.
 */
public final class BarBannerCallback extends c_2 {
   public final ResultCreateBAR resultBar;

   @Override
   public void b() {
   }

   @Override
   public void c(k adError) {
      ViewGroup banner = this.resultBar.adView;
      if (banner != null) {
         // 8 is View.GONE, so the banner takes no layout space. A null adView is skipped.
         banner.setVisibility(8);
      }

   }

   @Override
   public void e() {
      ViewGroup banner = this.resultBar.adView;
      if (banner != null) {
         // 0 is View.VISIBLE.
         banner.setVisibility(0);
      }

   }

   // Counts ad clicks per day and resets the counter when the date changes.
   @Override
   public void B() {
      String currentDate = a.l(this.resultBar.dateFormat);
      ResultCreateBAR activity = this.resultBar;
      // The count is incremented and stored before the date check. If the else branch runs, both
      // values are overwritten with 0, so the click that triggers the reset is not counted.
      int count = activity.adCounter + 1;
      activity.adCounter = count;
      AdPreferences prefs = activity.settings;
      if (prefs != null) {
         prefs.setClickCount(count);
      }

      if (d_2.a(this.resultBar.lastDate, currentDate)) {
         activity = this.resultBar;
         // A strict comparison: with adThreshold 3, bannerView.a() first runs on the fourth
         // counted click. It then runs again on every later click in the same branch.
         if (activity.adCounter > activity.adThreshold) {
            i bannerView = activity.adView;
            if (bannerView != null) {
               bannerView.a();
            }
         }
      } else {
         activity = this.resultBar;
         activity.adCounter = 0;
         // lastDate is updated in memory even when settings is null. In that case only the stored
         // date and count are skipped.
         activity.lastDate = currentDate;
         prefs = activity.settings;
         if (prefs != null) {
            prefs.setClickCount(0);
         }

         activity = this.resultBar;
         prefs = activity.settings;
         if (prefs != null) {
            // The value stored is the lastDate just assigned, which equals currentDate.
            currentDate = activity.lastDate;
            d_2.b(currentDate);
            prefs.setDate(currentDate);
         }
      }

   }

   public BarBannerCallback(ResultCreateBAR activity) {
      this.resultBar = activity;
   }
}
