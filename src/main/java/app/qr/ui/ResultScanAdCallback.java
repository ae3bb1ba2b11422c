package app.qr.ui;

import d.b.b.a.a.a;
import d.b.b.a.a.j;

import studio.telvotor.qrdanbarcodescanner.ResultScan;

/**
 * Acts on the owning ResultScan's interstitialAd field.
 */
public final class ResultScanAdCallback extends j {
    public final ResultScan scanner;

    public ResultScanAdCallback(ResultScan scan) {
        this.scanner = scan;
    }

    @Override
    public void a() {
        // Both a() and b() clear interstitialAd. c() leaves it as it is.
        this.scanner.interstitialAd = null;
    }

    @Override
    public void b(a adError) {
        this.scanner.interstitialAd = null;
    }

    @Override
    public void c() {
    }
}
