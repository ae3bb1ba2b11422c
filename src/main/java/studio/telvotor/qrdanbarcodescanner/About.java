/*
 * Shows an about screen with the app name and a version suffix, a short description and a library
 * license credit, with an action bar Up button. It also runs a banner AdView through the activity
 * lifecycle. onCreate reads the stored click count and date from AdPreferences and finds the
 * views. onResume then loads an ad, attaches an AboutDateTracker listener and compares the stored
 * date with today to decide whether the ad is resumed or destroyed. onPause pauses the ad, while
 * onDestroy, back and Up destroy it, so onCreate must run first to fill adView, usageCount and
 * lastDate.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;

import app.qr.ui.AboutDateTracker;
import app.qr.ui.AdPreferences;
import app.qr.ui.ViewIds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class About extends AppCompatActivity {
  /**
   * Caches views by id so the credit view is found with findViewById once and then read from the
   * map.
   */
  public Map<Integer, View> viewCache = new LinkedHashMap<>();
  public ActionBar actionBar;
  public AdView adView;

  public TextView aboutView;

  public TextView titleView;

  /**
   * This is the per-day limit. In onResume, a usageCount above 5 (that is, 6 or more) calls
   * ad.destroy() and skips ad.resume().
   */
  public int maxUsageCount = 5;

  /**
   * The stored click count, copied in onCreate and reset to 0 in onResume when the day changes.
   */
  public int usageCount;

  public AdPreferences usageStore;

  /**
   * The yyyyMMdd day that usageCount belongs to; empty until onCreate copies the stored date.
   */
  public String lastDate = "";

  /**
   * Year, month and day as eight digits, so equal strings mean the same calendar day and a plain
   * string comparison detects a new day.
   */
  public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

  @Override
  public void onBackPressed() {
    // Back path order: destroy the ad, call ResourceReleaser.release(), then finish the activity.
    AdView ad = this.adView;
    if (ad != null && ad != null) {
      ad.destroy();
    }
    ResourceReleaser.release();
    this.finish();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    ActionBar bar = this.getSupportActionBar();
    // Throws if the theme supplies no support action bar, since the Up button set below needs one.
    Intrinsics.checkNotNull(bar);
    this.actionBar = bar;
    this.setContentView(R.layout.about);
    this.usageStore = new AdPreferences(this);
    Integer storedCount;
    if (this.usageStore == null) {
      storedCount = null;
    } else {
      storedCount = this.usageStore.getClickCount();
    }

    // getClickCount must return a value; a null here throws before usageCount is assigned.
    Intrinsics.checkNotNull(storedCount);
    this.usageCount = storedCount;
    AdPreferences store = this.usageStore;
    String storedDate;
    if (store == null) {
      storedDate = null;
    } else {
      storedDate = store.getDate();
    }
    Intrinsics.checkNotNull(storedDate);
    this.lastDate = storedDate;
    this.adView = (AdView) this.findViewById(R.id.adView);
    Intrinsics.checkNotNull(this.actionBar);
    this.actionBar.setDisplayHomeAsUpEnabled(true);
    Intrinsics.checkNotNull(this.actionBar);
    this.actionBar.setHomeButtonEnabled(true);
    this.titleView = (TextView) this.findViewById(R.id.tv_head);
    this.aboutView = (TextView) this.findViewById(R.id.tv_about);
    Intrinsics.checkNotNull(this.titleView);
    // The title is the app_name string with " (v7.0)" appended.
    this.titleView.setText(this.getBaseContext().getResources().getString(R.string.app_name) + " (v7.0)");

    String aboutText = Intrinsics.stringPlus("\nis simple application for scanning and generate QR Code or Bar Code.",
            "\n\nRegards Northwind Labs Team.");
    if (this.aboutView != null) {
      this.aboutView.setText(aboutText);
    }

    String credits = Intrinsics.stringPlus("Barcode scanner Library",
            "\n\nCopyright (C) 2012-2018 ZXing authors, Journey Mobile\n\nLicensed under the Apache License, Version 2.0 (the \"License\");\nyou may not use this file except in compliance with the License.\nYou may obtain a copy of the License at\n\nhttp://www.apache.org/licenses/LICENSE-2.0\n\nUnless required by applicable law or agreed to in writing, software\ndistributed under the License is distributed on an \"AS IS\" BASIS,\nWITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.\nSee the License for the specific language governing permissions and\nlimitations under the License.");
    // This id comes from ViewIds rather than R.id, and its lookup goes through viewCache.
    int creditId = ViewIds.tv_credit;
    // Look the credit view up through the view cache, filling it on first use
    View creditView = null;
    Map<Integer, View> cache = this.viewCache;
    View cached = cache.get(creditId);
    if (cached == null) {
      cached = this.findViewById(creditId);
      if (cached != null) {
        cache.put(creditId, cached);
        creditView = cached;
      }
    } else {
      creditView = cached;
    }

    ((TextView) creditView).setText(credits);
  }

  @Override
  public void onResume() {
    super.onResume();
    AdRequest request = new AdRequest.Builder().build();
    AdView ad = this.adView;
    if (ad != null) {
      ad.loadAd(request);
    }
    ad = this.adView;
    if (ad != null) {
      ad.setAdListener(new AboutDateTracker(this));
    }
    // Today in the same yyyyMMdd form as lastDate, so the comparison below is a same-day check.
    String currentDate = this.dateFormat.format(new Date());
    // Same day: the stored count decides whether the ad keeps running.
    if (Intrinsics.areEqual(this.lastDate, currentDate)) {
      ad = this.adView;
      if (ad == null) {
        return;
      }

      // The check is strictly greater than. With maxUsageCount 5, a count of 5 still reaches
      // ad.resume(), while 6 calls ad.destroy() instead.
      if (this.usageCount > this.maxUsageCount) {
        if (ad == null) {
          return;
        }

        ad.destroy();
        return;
      }

      if (ad == null) {
        return;
      }
    } else {
      // On a new day the count restarts at 0, and both values are written to usageStore before
      // ad.resume() runs.
      this.usageCount = 0;
      this.lastDate = currentDate;
      if (this.usageStore != null) {
        this.usageStore.setClickCount(this.usageCount);
      }

      if (this.usageStore != null) {
        String date = this.lastDate;
        Intrinsics.checkNotNull(date);
        this.usageStore.setDate(date);
      }

      ad = this.adView;
      if (ad == null) {
        return;
      }

      if (ad == null) {
        return;
      }
    }

    // Reached with a non-null ad either on the same day with usageCount at most maxUsageCount, or
    // on a new day after the reset.
    ad.resume();
  }

  @Override
  public void onDestroy() {
    // Releases the ad before the activity is torn down.
    AdView ad = this.adView;
    if (ad != null) {
      if (ad != null) {
        ad.destroy();
      }
    }

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    // The action bar Up button. It calls ad.destroy() and finishes like
    // the back path, but skips ResourceReleaser.
    if (menuItem.getItemId() == android.R.id.home) {
      AdView ad = this.adView;
      if (ad != null) {
        Intrinsics.checkNotNull(ad);
        ad.destroy();
      }
      this.finish();
      handled = true;
    } else {
      handled = super.onOptionsItemSelected(menuItem);
    }
    return handled;
  }

  @Override
  public void onPause() {
    // Pauses the ad while the screen is hidden; onResume resumes it again if the daily count
    // allows.
    super.onPause();
    AdView ad = this.adView;
    if (ad != null) {
      if (ad != null) {
        ad.pause();
      }
    }
  }

}
