/*
 * Collects a contact's name, phone, email, URL and address, checks them in a fixed order, and
 * hands a MECARD string to ResultCreateQR together with the incoming type_qr value. onCreate binds
 * the views, reads the stored ad click count and day, and wires the button listener that does the
 * checks. The listener marks only the first failing field with an error. Each onResume reloads the
 * banner ad and compares today's yyyyMMdd date with the stored day. It resets the count on a new
 * day, or destroys the banner once the count passes adLimit, and the other lifecycle methods pause
 * or destroy the same AdView.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import app.qr.ui.AdPreferences;
import app.qr.ui.MecardAdListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CreateQR_mecard extends AppCompatActivity {
    public EditText fullName;
    public EditText phone;
    public EditText email;
    public EditText url;
    public EditText address;
    public Button qrbutton;
    /**
     * The default is replaced in onCreate by the type_qr extra, which is null when the launching
     * intent has none; the value is forwarded to ResultCreateQR unchanged.
     */
    public String qrtype = "3";
    public ActionBar actionbar;
    public AdPreferences prefs;
    public AdView adView;
    /**
     * Loaded from AdPreferences in onCreate and compared with adLimit in onResume; in the code
     * here it is otherwise only reset to zero.
     */
    public int adCounter;
    public int adLimit = 5;
    /**
     * Day of the last count reset as yyyyMMdd, read from AdPreferences and compared as plain text
     * with sd's output, so both sides must use the same pattern.
     */
    public String date = "";
    public SimpleDateFormat sd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public CreateQR_mecard() {
        new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        actionbar = getSupportActionBar();
        qrtype = getIntent().getStringExtra("type_qr");
        setContentView(R.layout.create_qr_mecard);
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
        }
        prefs = new AdPreferences(this);

        adCounter = prefs.getClickCount();
        date = prefs.getDate();
        adView = findViewById(R.id.adView);
        fullName = findViewById(R.id.et_fullnane);
        phone = findViewById(R.id.et_phone);
        email = findViewById(R.id.et_email);

        url = findViewById(R.id.et_url);
        address = findViewById(R.id.et_address);
        qrbutton = findViewById(R.id.bt_createqr);
        if (qrbutton != null) {
            // Checks run in the order name, phone, email, URL; the first failure sets an error on
            // that field and no activity starts.
            qrbutton.setOnClickListener(v -> {
                // String.valueOf of a null view gives the text "null", not an empty string; trim
                // removes edge spaces before every check.
                String fullname =
                        String.valueOf(fullName == null ? null : fullName.getText()).trim();
                String phones =
                        String.valueOf(phone == null ? null : phone.getText()).trim();
                String emails =
                        String.valueOf(email == null ? null : email.getText()).trim();
                String urls =
                        String.valueOf(url == null ? null : url.getText()).trim();
                String addres =
                        String.valueOf(address == null ? null : address.getText()).trim();
                if (!fullname.equals("")) {
                    if (!phones.equals("")) {
                        // True when the phone holds at least one digit anywhere, so "+62 812" and
                        // "a1" both pass; letters and spaces are not rejected.
                        boolean isInt =
                                phones.contains("0") ||
                                        phones.contains("1") ||
                                        phones.contains("2") ||
                                        phones.contains("3") ||
                                        phones.contains("4") ||
                                        phones.contains("5") ||
                                        phones.contains("6") ||
                                        phones.contains("7") ||
                                        phones.contains("8") ||
                                        phones.contains("9");
                        if (isInt) {
                            String emailTrime = emails.toLowerCase().trim();
                            // Requires only that '@' and '.' appear somewhere, so "a.b@c" passes
                            // and an empty field fails.
                            boolean isEmail =
                                    emailTrime.contains("@") && emailTrime.contains(".");
                            if (isEmail) {
                                String urlTrime = urls.toLowerCase().trim();
                                boolean isUrl = urlTrime.indexOf("http://") != 0 &&
                                        urlTrime.indexOf("https://") != 0 &&
                                        urlTrime.indexOf("www.") != 0;
                                if (!isUrl) {
                                    Intent intent = new Intent(
                                            CreateQR_mecard.this,
                                            ResultCreateQR.class
                                    );
                                    // Only name and address go through CreateQR_email.escape;
                                    // phone, email and URL are inserted trimmed with their typed
                                    // case, since the lowercased copies served only the checks.
                                    // The fields are joined as
                                    // MECARD:N:…;TEL:…;ADR:…;EMAIL:…;URL:…;; with the double
                                    // semicolon closing the record.
                                    intent.putExtra(
                                            "textqr",
                                            "MECARD:N:" + CreateQR_email.escape(fullname) + ";TEL:" + phones
                                                    + ";ADR:" + CreateQR_email.escape(addres)
                                                    + ";EMAIL:" + emails + ";URL:" + urls + ";;"
                                    );
                                    intent.putExtra("type_qr", qrtype);
                                    startActivity(intent);
                                } else {
                                    if (url != null) {
                                        url.setError("invalid!");
                                    }
                                }
                            } else {
                                if (email != null) {
                                    email.setError("invalid!");
                                }
                            }
                        } else {
                            if (phone != null) {
                                phone.setError("invalid!");
                            }
                        }
                    } else {
                        // An empty phone gets the same message as one without digits.
                        if (phone != null) {
                            phone.setError("invalid!");
                        }
                    }
                } else {
                    if (fullName != null) {
                        fullName.setError("Must be filled!");
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The banner stays paused until onResume reloads and resumes it.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request and a new MecardAdListener are applied on every resume, not once in
        // onCreate.
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(adRequest);
        }
        if (adView != null) {
            adView.setAdListener(new MecardAdListener(this));
        }
        String currentDateandTime = sd.format(new Date());
        // A new day resets the counter; past the daily limit the banner is destroyed instead of resumed
        if (currentDateandTime.equals(date)) {
            if (adView == null) {
                return;
            }
            // With adLimit 5, counts 0 through 5 still reach resume() below; 6 and above skip it.
            if (adCounter > adLimit) {
                adView.destroy();
                return;
            }
        } else {
            // The zero count and the new day are written back to AdPreferences so the next
            // onCreate reads them.
            adCounter = 0;
            date = currentDateandTime;
            if (prefs != null) {
                prefs.setClickCount(0);
            }
            if (prefs != null) {
                prefs.setDate(date);
            }
            if (adView == null) {
                return;
            }
        }
        // Reached on a new day, or on the same day when the count is at most adLimit.
        adView.resume();
    }

    @Override
    public void onBackPressed() {
        // ResourceReleaser.release runs before the banner is destroyed and the activity finishes;
        // super.onBackPressed is not called.
        ResourceReleaser.release();
        if (adView != null) {
            adView.destroy();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Also reached after onBackPressed finishes the activity, so the destroy call runs on that
        // path as well.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
