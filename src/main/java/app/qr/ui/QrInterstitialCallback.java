package app.qr.ui;

import d.b.b.a.a.a;
import d.b.b.a.a.j;

import studio.telvotor.qrdanbarcodescanner.ResultCreateQR;

/**
 * Interstitial callback for ResultCreateQR. It has the same logic as the BAR one but reads the
 * prefs field.
 */
public final class QrInterstitialCallback extends j {
   public final ResultCreateQR resultQr;

   @Override
   public void a() {
      // The in-memory count resets even when prefs is null. The stored count only resets when
      // prefs exists.
      this.resultQr.saveCount = 0;
      AdPreferences prefs = this.resultQr.prefs;
      if (prefs != null) {
         prefs.setSaveImageCount(0);
      }

      this.resultQr.interstitialAd = null;
   }

   @Override
   public void b(a adError) {
      // Only the ad reference is cleared. saveCount is kept.
      this.resultQr.interstitialAd = null;
   }

   public QrInterstitialCallback(ResultCreateQR activity) {
      this.resultQr = activity;
   }

   @Override
   public void c() {
   }
}
