/*
 * Handles full-screen ad events for a ResultCreateQR activity. Dismissal zeroes saveCount and, if
 * prefs is set, the stored save-image count, and both dismissal and a failure to show set
 * interstitialAd to null.
 */
package app.qr.ui;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import studio.telvotor.qrdanbarcodescanner.ResultCreateQR;

public final class QrInterstitialCallback extends FullScreenContentCallback {
   public final ResultCreateQR resultQr;

   @Override
   public void onAdDismissedFullScreenContent() {
      this.resultQr.saveCount = 0;
      AdPreferences prefs = this.resultQr.prefs;
      if (prefs != null) {
         prefs.setSaveImageCount(0);
      }

      this.resultQr.interstitialAd = null;
   }

   @Override
   public void onAdFailedToShowFullScreenContent(AdError adError) {
      // A failed show leaves saveCount as it was.
      this.resultQr.interstitialAd = null;
   }

   public QrInterstitialCallback(ResultCreateQR activity) {
      this.resultQr = activity;
   }

   @Override
   public void onAdShowedFullScreenContent() {
   }
}
