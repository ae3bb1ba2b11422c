/*
 * Shows twelve tappable tiles, each of which opens CreateBAR with a "type_bar" string extra from
 * "1" to "12". This screen also runs the same daily-capped banner ad logic as the history screen.
 * onCreate reads the stored counter and date from AdPreferences, enables the Up button, and wires
 * each tile to its static openType helper. onResume loads the ad, then resumes or destroys it
 * depending on whether the stored date is today and the counter is within maxDaily.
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

import app.qr.ui.SelectTypeBarTracker;
import app.qr.ui.AdPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public final class SelectTypeBAR extends AppCompatActivity {
    public ActionBar actionBar;

    public AdPreferences settings;
    public AdView adView;
    /**
     * Loaded from AdPreferences in onCreate and reset to 0 by onResume on a new day.
     */
    public int dailyCount;
    /**
     * A count equal to 5 still resumes the ad; 6 or more destroys it.
     */
    public int maxDaily = 5;
    public String lastDate = "";
    /**
     * yyyyMMdd has day precision, so any two moments on the same calendar day give equal strings.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public SelectTypeBAR() {
        new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getSupportActionBar may return null, which is why each later use of actionBar is
        // null-checked.
        this.actionBar = getSupportActionBar();
        setContentView(R.layout.select_tipe_bar);

        settings = new AdPreferences(this);
        dailyCount = settings.getClickCount();
        // A null stored date makes requireNonNull throw during creation.
        lastDate = Objects.requireNonNull(settings.getDate());

        adView = (AdView) findViewById(R.id.adView);


        // Show the Up button in the action bar.
        ActionBar actionBar = this.actionBar;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ActionBar actionBar2 = this.actionBar;
        if (actionBar2 != null) {
            actionBar2.setHomeButtonEnabled(true);
        }



        // Each tile id must exist in select_tipe_bar, otherwise findViewById returns null and
        // setOnClickListener throws.
        RelativeLayout tipe1 = (RelativeLayout) findViewById(R.id.tipe1);
        RelativeLayout tipe2 = (RelativeLayout) findViewById(R.id.tipe2);
        RelativeLayout tipe3 = (RelativeLayout) findViewById(R.id.tipe3);
        RelativeLayout tipe4 = (RelativeLayout) findViewById(R.id.tipe4);
        RelativeLayout tipe5 = (RelativeLayout) findViewById(R.id.tipe5);
        RelativeLayout tipe6 = (RelativeLayout) findViewById(R.id.tipe6);
        RelativeLayout tipe7 = (RelativeLayout) findViewById(R.id.tipe7);
        RelativeLayout tipe8 = (RelativeLayout) findViewById(R.id.tipe8);
        RelativeLayout tipe9 = (RelativeLayout) findViewById(R.id.tipe9);
        RelativeLayout tipe10 = (RelativeLayout) findViewById(R.id.tipe10);
        RelativeLayout tipe11 = (RelativeLayout) findViewById(R.id.tipe11);
        RelativeLayout tipe12 = (RelativeLayout) findViewById(R.id.tipe12);

        // Each lambda passes this activity and the clicked view; the helpers ignore the view.
        tipe1.setOnClickListener(view -> openType1(this, view));
        tipe2.setOnClickListener(view -> openType2(this, view));
        tipe3.setOnClickListener(view -> openType3(this, view));
        tipe4.setOnClickListener(view -> openType4(this, view));
        tipe5.setOnClickListener(view -> openType5(this, view));
        tipe6.setOnClickListener(view -> openType6(this, view));
        tipe7.setOnClickListener(view -> openType7(this, view));
        tipe8.setOnClickListener(view -> openType8(this, view));
        tipe9.setOnClickListener(view -> openType9(this, view));
        tipe10.setOnClickListener(view -> openType10(this, view));
        tipe11.setOnClickListener(view -> openType11(this, view));
        tipe12.setOnClickListener(view -> openType12(this, view));


    }

    /**
     * The extra is a String, not an int, so tile 10 sends "10" and the receiver has to read it as
     * a string.
     */
    public static final void openType1(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "1");
        activity.startActivity(i);
    }
    public static final void openType2(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "2");
        activity.startActivity(i);
    }
    public static final void openType3(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "3");
        activity.startActivity(i);
    }
    public static final void openType4(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "4");
        activity.startActivity(i);
    }
    public static final void openType5(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "5");
        activity.startActivity(i);
    }
    public static final void openType6(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "6");
        activity.startActivity(i);
    }
    public static final void openType7(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "7");
        activity.startActivity(i);
    }
    public static final void openType8(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "8");
        activity.startActivity(i);
    }
    public static final void openType9(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "9");
        activity.startActivity(i);
    }
    public static final void openType10(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "10");
        activity.startActivity(i);
    }
    public static final void openType11(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "11");
        activity.startActivity(i);
    }
    public static final void openType12(SelectTypeBAR activity, View v) {
        Intent i = new Intent(activity, CreateBAR.class);
        i.putExtra("type_bar", "12");
        activity.startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up only finishes the screen; the ad is released later in onDestroy.
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new request is made on every resume, before the listener is attached.
        AdRequest request = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(request);
        }
        if (adView != null) {
            adView.setAdListener(new SelectTypeBarTracker(this));
        }
        String currentDate = dateFormat.format(new Date());

        // Same day: resume the ad only while dailyCount <= maxDaily, otherwise destroy it for the
        // rest of this screen's life.
        if (Objects.equals(lastDate, currentDate)) {
            if (adView != null) {
                if (dailyCount <= maxDaily) {
                    adView.resume();
                } else {
                    adView.destroy();
                }
            }
        } else {
            // New day: zero the counter in memory and in settings, store today's date, then resume
            // the ad.
            dailyCount = 0;
            lastDate = currentDate;
            if (settings != null) {
                settings.setClickCount(0);
            }
            if (settings != null) {
                settings.setDate(lastDate);
            }
            if (adView != null) {
                adView.resume();
            }
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the ad here pairs with the resume or destroy decision made in onResume.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view before the superclass teardown.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        // Back releases resources, destroys the ad and finishes; onDestroy later calls destroy on
        // the same view again.
        ResourceReleaser.release();
        if (adView != null) {
            adView.destroy();  //destroy
        }
        finish();
    }
}
