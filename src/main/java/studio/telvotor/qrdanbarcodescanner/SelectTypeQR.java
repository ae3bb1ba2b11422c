/*
 * Activity that shows a menu of QR content types and opens a creation screen for whichever row is
 * tapped, passing a "type_qr" code string in the intent. onCreate restores a click count and a
 * date from AdPreferences, finds the banner and wires the eight rows to the static open handlers.
 * onResume loads the banner and applies a daily counter: a new day resets the count and saves the
 * date, while on the same day a count above scanLimit destroys the banner instead of resuming it.
 * onPause and onDestroy pass the lifecycle on to the banner.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;

import app.qr.ui.SelectTypeQRTracker;
import app.qr.ui.AdPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class SelectTypeQR extends AppCompatActivity  {

    public SelectTypeQR() {
        // Created and dropped right away; nothing keeps them
        new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
        new LinkedHashMap<>();
    }
    public AdView adView;
    public ActionBar actionBar;

    /**
     * The check in onResume is strictly greater than, so a count of 5 keeps the banner and a count
     * of 6 destroys it.
     */
    public int scanLimit = 5;
    public int scanCount=0;
    public String lastDate="";
    /**
     * Holds only year, month and day, so two times on the same day format to equal strings;
     * onResume compares them to lastDate to detect a new day.
     */
    public SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    public AdPreferences qrPrefs;

    @Override
    public void onBackPressed() {
        ResourceReleaser.release();
        if(adView!=null){
            adView.destroy();
        }
        finish();
    }
    public void onResume() {
        super.onResume();

        // A fresh request is built on every resume, so each return to the screen asks for a new
        // ad.
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(adRequest);
        }

        if (adView != null) {
            // Replaces the ad listener on each resume with a new tracker bound to this activity.
            adView.setAdListener(new SelectTypeQRTracker(SelectTypeQR.this));
        }

        // Daily counter: reset on a new day, drop the banner once it passes the limit
        String today=dateFormat.format(new Date());
        // Null-safe string equality, so a null lastDate counts as a new day instead of throwing.
        if(Intrinsics.areEqual(lastDate,today)){
            if(adView==null){
                return;
            }else if(scanCount>scanLimit){
                if(adView==null){
                    return;
                }else{
                    // Returns before reaching adView.resume(), so a banner over the limit is never
                    // resumed.
                    adView.destroy();
                    return;
                }
            }else{
                if(adView==null){
                    return;
                }
            }
        }else{
            // New day: zero the count in memory and in preferences and store today's key, so the
            // next onCreate reads a count of 0 and this date.
            scanCount=0;
            lastDate=today;
            if(qrPrefs!=null){
                qrPrefs.setClickCount(0);
            }
            if(qrPrefs!=null){
                String date = lastDate;
                // lastDate was just set from dateFormat.format, which returns a non-null string,
                // so this check passes.
                Intrinsics.checkNotNull(date);
                qrPrefs.setDate(date);
            }
            if(adView==null){
                return;
            }
        }
        // Reached only with a non-null banner, either on a new day or on the same day with a count
        // at or under the limit.
        adView.resume();
    }


    /**
     * The row handlers are static and take the activity as a parameter. Codes: text 1, vCard 2,
     * MeCard 3, URL 4, phone 5, email 6, SMS 7, Wi-Fi 8.
     */
    public static final void openSmsQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR_sms.class);
        intent.putExtra("type_qr", "7");
        this$0.startActivity(intent);
    }

    public static final void openEmailQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR_email.class);
        intent.putExtra("type_qr", "6");
        this$0.startActivity(intent);
    }

    public static final void openWifiQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR_wifi.class);
        intent.putExtra("type_qr", "8");
        this$0.startActivity(intent);
    }

    public static final void openTextQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        // Text, URL and phone all open CreateQR, so the "type_qr" code is the only thing that
        // tells that screen which form to show.
        intent = new Intent(this$0, CreateQR.class);
        intent.putExtra("type_qr", "1");
        this$0.startActivity(intent);
    }

    public static final void openVcardQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR_vcard.class);
        intent.putExtra("type_qr", "2");
        this$0.startActivity(intent);
    }

    public static final void openMecardQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR_mecard.class);
        intent.putExtra("type_qr", "3");
        this$0.startActivity(intent);
    }

    public static final void openUrlQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR.class);
        intent.putExtra("type_qr", "4");
        this$0.startActivity(intent);
    }

    public static final void openPhoneQr(SelectTypeQR this$0, View view) {

         Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intent intent;
        intent = new Intent(this$0.getApplication(), CreateQR.class);
        intent.putExtra("type_qr", "5");
        this$0.startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = getSupportActionBar();
        setContentView(R.layout.select_tipe_qr);
        qrPrefs = new AdPreferences(this);
        // checkNotNull throws if preferences yield null; otherwise the Integer is unboxed into
        // scanCount.
        Integer retrievedClicks = qrPrefs == null ? null : qrPrefs.getClickCount();
        Intrinsics.checkNotNull(retrievedClicks);
        scanCount =retrievedClicks;
        String retrievedDate = qrPrefs == null ? null : qrPrefs.getDate();
        Intrinsics.checkNotNull(retrievedDate);
        lastDate = retrievedDate;
        // May be null if the layout has no banner; every later use of adView checks for null
        // first.
        adView = findViewById(R.id.adView);
        if (actionBar != null) {
            // Shows the up arrow; onOptionsItemSelected handles its android.R.id.home click.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
        }
        RelativeLayout text = findViewById(R.id.rel_text);
        RelativeLayout vcard = findViewById(R.id.rel_vcard);
        RelativeLayout mecard = findViewById(R.id.rel_mecard);
        RelativeLayout url = findViewById(R.id.rel_url);
        RelativeLayout phone = findViewById(R.id.rel_phone);
        RelativeLayout sms = findViewById(R.id.rel_sms);
        RelativeLayout email = findViewById(R.id.rel_email);
        RelativeLayout wifi = findViewById(R.id.rel_wifi);
        // Each lambda passes this activity and the clicked view to the matching static handler.
        text.setOnClickListener(v -> openTextQr(SelectTypeQR.this, v));
        vcard.setOnClickListener(v -> openVcardQr(SelectTypeQR.this, v));
        mecard.setOnClickListener(v -> openMecardQr(SelectTypeQR.this, v));
        url.setOnClickListener(v -> openUrlQr(SelectTypeQR.this, v));
        phone.setOnClickListener(v -> openPhoneQr(SelectTypeQR.this, v));
        sms.setOnClickListener(v -> openSmsQr(SelectTypeQR.this, v));
        email.setOnClickListener(v -> openEmailQr(SelectTypeQR.this, v));
        wifi.setOnClickListener(v -> openWifiQr(SelectTypeQR.this, v));
    }

    public void onDestroy() {
        // Destroys the banner before the superclass teardown.
        if (adView != null) {
            if (adView != null) {
                adView.destroy();
            }
        }
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
         Intrinsics.checkNotNullParameter(item, "item");
        // The up arrow finishes the activity; any other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
        // Pauses the banner while the activity is not in the foreground; onResume resumes it.
        if (adView != null) {
            if (adView != null) {
                adView.pause();
            }
        }

    }


}
