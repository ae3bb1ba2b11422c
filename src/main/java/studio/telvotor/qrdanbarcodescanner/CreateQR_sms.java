/*
 * Builds an smsto: QR text from a phone number and a message and opens ResultCreateQR with it and
 * the incoming type_qr value. onCreate binds the views and reads the stored ad click count and
 * day. It also wires the create button, a clear button for the message, and a watcher that shows
 * the clear button only while the message is non-empty. onResume reloads the banner and applies a
 * daily reset and limit rule using qrExpiryDt and qrLength, and the other lifecycle methods pause
 * or destroy the banner.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import app.qr.ui.AdPreferences;
import app.qr.ui.SmsAdListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CreateQR_sms extends AppCompatActivity {
    public AdPreferences adprefs;
    public EditText toSMS;
    public EditText QRText;
    public Button Cbt;
    public ImageButton bClear;
    /**
     * Replaced in onCreate by the type_qr extra, which is null when the intent has none; forwarded
     * unchanged.
     */
    public String qrtype = "7";
    /**
     * Used only as the ceiling for adCounter in onResume.
     */
    public int qrLength = 5;
    /**
     * Day of the last count reset as yyyyMMdd, loaded from AdPreferences in onCreate and rewritten
     * in onResume on a new day.
     */
    public String qrExpiryDt = "";
    public SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    public ActionBar actionbar;
    public AdView adView;
    public int adCounter;

    public CreateQR_sms() {
        new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbar = getSupportActionBar();
        qrtype = getIntent().getStringExtra("type_qr");
        setContentView(R.layout.create_qr_sms);
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
        }
        adprefs = new AdPreferences(this);

        adCounter = adprefs.getClickCount();
        qrExpiryDt = adprefs.getDate();
        adView = findViewById(R.id.adView);
        toSMS = findViewById(R.id.et_to);
        QRText = findViewById(R.id.et_textqr);
        bClear = findViewById(R.id.bclear);
        Cbt = findViewById(R.id.bt_createqr);
        if (Cbt != null) {
            // Needs a non-empty number containing at least one digit; the message may be empty.
            Cbt.setOnClickListener(v -> {
                String smsNo =
                        String.valueOf(toSMS == null ? null : toSMS.getText()).trim();
                String smsMsg =
                        String.valueOf(QRText == null ? null : QRText.getText()).trim();
                if (!smsNo.equals("")) {
                    // isInt is true when smsNo has no digit at all, which is the rejected case:
                    // "+62 812" passes, while "abc" is flagged as an invalid phone.
                    boolean isInt = !smsNo.contains("0") &&
                            !smsNo.contains("1") &&
                            !smsNo.contains("2") &&
                            !smsNo.contains("3") &&
                            !smsNo.contains("4") &&
                            !smsNo.contains("5") &&
                            !smsNo.contains("6") &&
                            !smsNo.contains("7") &&
                            !smsNo.contains("8") &&
                            !smsNo.contains("9");
                    if (!isInt) {
                        Intent intent = new Intent(CreateQR_sms.this, ResultCreateQR.class);
                        // Number and message are joined as typed, trimmed: number 0812 and message
                        // hi give smsto:0812:hi.
                        intent.putExtra("textqr", "smsto:" + smsNo + ":" + smsMsg);
                        intent.putExtra("type_qr", qrtype);
                        startActivity(intent);
                    } else {
                        if (toSMS != null) {
                            toSMS.setError("invalid phone!");
                        }
                    }
                } else {
                    if (toSMS != null) {
                        toSMS.setError("Must be filled!");
                    }
                }
            });
        }
        if (bClear != null) {
            // Clears only the message; the watcher below then hides this button.
            bClear.setOnClickListener(v -> {
                if (QRText != null) {
                    QRText.setText("");
                }
            });
        }
        if (QRText != null) {
            // Visibility follows the text on each change; nothing here sets it before the first
            // edit.
            QRText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(
                        CharSequence arg0,
                        int arg1,
                        int arg2,
                        int arg3
                ) {
                    // Checks the whole current text, so deleting everything hides the button
                    // again.
                    if (String.valueOf(QRText == null ? null : QRText.getText()).equals("")) {
                        if (bClear != null) {
                            bClear.setVisibility(View.GONE);
                        }
                    } else {
                        if (bClear != null) {
                            bClear.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(
                        CharSequence arg0,
                        int arg1,
                        int arg2,
                        int arg3
                ) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request and a new SmsAdListener are applied on every resume.
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(adRequest);
        }
        if (adView != null) {
            adView.setAdListener(new SmsAdListener(this));
        }
        // Today as yyyyMMdd in the device locale, compared as text with qrExpiryDt.
        String cdt = sdf.format(new Date());

        // A new day resets the counter; past the daily limit the banner is destroyed instead of resumed
        if (cdt.equals(qrExpiryDt)) {
            if (adView == null) {
                return;
            }
            // With qrLength 5, counts up to 5 still reach resume(); 6 or more skip it.
            if (adCounter > qrLength) {
                adView.destroy();
                return;
            }
        } else {
            // The zero count and the new day are written back so the next onCreate starts from
            // them.
            adCounter = 0;
            qrExpiryDt = cdt;
            if (adprefs != null) {
                adprefs.setClickCount(0);
            }
            if (adprefs != null) {
                adprefs.setDate(qrExpiryDt);
            }
            if (adView == null) {
                return;
            }
        }
        // Reached on a new day, or on the same day when the count is at most qrLength.
        adView.resume();
    }

    @Override
    public void onBackPressed() {
        // ResourceReleaser.release runs before the banner is destroyed and the activity finishes,
        // without calling super.onBackPressed.
        ResourceReleaser.release();
        if (adView != null) {
            adView.destroy();
        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Also reached after onBackPressed finishes the activity, so the destroy call runs on that
        // path too.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
