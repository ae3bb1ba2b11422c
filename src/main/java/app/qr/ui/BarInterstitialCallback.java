/*
 * Handles full-screen ad events for a ResultCreateBAR activity by writing its fields; only
 * dismissal resets the save counter, both on the activity and in its AdPreferences.
 */
package app.qr.ui;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import studio.telvotor.qrdanbarcodescanner.ResultCreateBAR;

public final class BarInterstitialCallback extends FullScreenContentCallback {
   public final ResultCreateBAR resultBar;

   @Override
   public void onAdDismissedFullScreenContent() {
      // The in-memory value is reset first, so saveCount reaches 0 even when settings is null.
      this.resultBar.saveCount = 0;
      AdPreferences settings = this.resultBar.settings;
      if (settings != null) {
         settings.setSaveImageCount(0);
      }

      // Cleared here and on a failure to show, so either path leaves interstitialAd null.
      this.resultBar.interstitialAd = null;
   }

   @Override
   public void onAdFailedToShowFullScreenContent(AdError adError) {
      this.resultBar.interstitialAd = null;
   }

   public BarInterstitialCallback(ResultCreateBAR activity) {
      this.resultBar = activity;
   }

   @Override
   public void onAdShowedFullScreenContent() {
   }
}
