package app.qr.ui;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import studio.telvotor.qrdanbarcodescanner.ResultScan;

/**
 * Acts on the owning ResultScan's interstitialAd field.
 */
public final class ResultScanAdCallback extends FullScreenContentCallback {
    public final ResultScan scanner;

    public ResultScanAdCallback(ResultScan scan) {
        this.scanner = scan;
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Both dismissal and a failure to show clear interstitialAd. Showing leaves it as it is.
        this.scanner.interstitialAd = null;
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        this.scanner.interstitialAd = null;
    }

    @Override
    public void onAdShowedFullScreenContent() {
    }
}
