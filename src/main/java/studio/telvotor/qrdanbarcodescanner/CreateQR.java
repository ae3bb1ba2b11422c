/*
 * Lets the user type text for a QR code, checks it against the kind chosen by the caller's
 * "type_qr" extra, and hands accepted text to ResultCreateQR. The same extra picks the layout in
 * onCreate and the validation rule in onCreateClick, so both must agree on the codes "1", "4" and
 * "5". A banner ad is loaded on each resume. It is destroyed instead of resumed once a stored
 * count passes adShowLimit on the same day. The count and day key are read from AdPreferences in
 * onCreate and reset in onResume when the day changes.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import app.qr.ui.AdPreferences;
import app.qr.ui.QrAdListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class CreateQR extends AppCompatActivity {
   public EditText inputText;

   public Button createButton;

   public ImageButton clearButton;

   public ActionBar actionBar;

   /**
    * Holds the "type_qr" extra. onCreate replaces the constructor's "1" with it, and if the extra
    * is absent it becomes null, so onCreateClick then rejects every non-empty input as invalid.
    */
   public String qrType;

   public AdView adView;

   public AdPreferences prefs;

   /**
    * Ad count loaded from AdPreferences in onCreate; onResume compares it with adShowLimit and
    * zeroes it when the day key changes.
    */
   public int adShowCount;

   public int adShowLimit;

   /**
    * Day key in dateFormat's yyyyMMdd form, so two keys are equal only within the same calendar
    * day.
    */
   public String lastDate;

   public SimpleDateFormat dateFormat;

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.actionBar = this.getSupportActionBar();
      this.qrType = this.getIntent().getStringExtra("type_qr");
      // Type "4" gets the URL layout, "5" the phone layout, and any other value, null included,
      // the plain text layout; each layout must provide the view ids looked up below.
      this.setContentView("4".equals(this.qrType) ? R.layout.create_qr_url : ("5".equals(this.qrType) ? R.layout.create_qr_phone : R.layout.create_qr));
      ActionBar bar = this.actionBar;
      if (bar != null) {
         bar.setDisplayHomeAsUpEnabled(true);
      }

      bar = this.actionBar;
      if (bar != null) {
         bar.setHomeButtonEnabled(true);
      }

      this.prefs = new AdPreferences(this);
      Integer clickCount;
      if (this.prefs == null) {
         clickCount = null;
      } else {
         clickCount = this.prefs.getClickCount();
      }

      this.adShowCount = clickCount;
      String savedDate = null;
      if (this.prefs != null) {
         savedDate = this.prefs.getDate();
      }

      this.lastDate = savedDate;
      this.adView = (AdView)this.findViewById(R.id.adView);
      this.inputText = (EditText)this.findViewById(R.id.et_textqr);
      this.clearButton = (ImageButton)this.findViewById(R.id.bclear);
      this.createButton = (Button)this.findViewById(R.id.bt_createqr);
      Button button = this.createButton;
      if (button != null) {
         button.setOnClickListener(view -> onCreateClick(this, view));
      }

      ImageButton clear = this.clearButton;
      if (clear != null) {
         clear.setOnClickListener(view -> onClearClick(this, view));
      }

      EditText input = this.inputText;
      if (input != null) {
         // Runs on every edit, including the setText("") in onClearClick, so clearing the field
         // also hides the clear button.
         input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               EditText text = CreateQR.this.inputText;
               ImageButton clearView;
               // The clear button is only shown while there is text
               if ("".equals(String.valueOf(text == null ? null : text.getText()))) {
                  clearView = CreateQR.this.clearButton;
                  if (clearView != null) {
                     clearView.setVisibility(View.GONE);
                  }
               } else {
                  clearView = CreateQR.this.clearButton;
                  if (clearView != null) {
                     clearView.setVisibility(View.VISIBLE);
                  }
               }
            }
         });
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      // The ad is requested before the daily check, so the check below only decides whether it is
      // resumed or destroyed.
      AdRequest adRequest = new AdRequest.Builder().build();
      AdView ad = this.adView;
      if (ad != null) {
         ad.loadAd(adRequest);
      }

      ad = this.adView;
      if (ad != null) {
         ad.setAdListener(new QrAdListener(this));
      }

      String today = this.dateFormat.format(new Date());
      // Same day: drop the ad once the count exceeds the limit; a new day resets the count
      if (today.equals(this.lastDate)) {
         ad = this.adView;
         if (ad == null) {
            return;
         }

         // With the limit of 5, a count of 5 still resumes the ad and a count of 6 destroys it;
         // the early return keeps a destroyed ad from being resumed.
         if (this.adShowCount > this.adShowLimit) {
            ad.destroy();
            return;
         }
      } else {
         // A new day zeroes both the field and the stored count and saves today's key, so later
         // resumes that day compare against it.
         this.adShowCount = 0;
         this.lastDate = today;
         if (this.prefs != null) {
            this.prefs.setClickCount(0);
         }

         if (this.prefs != null) {
            this.prefs.setDate(this.lastDate);
         }

         ad = this.adView;
         if (ad == null) {
            return;
         }
      }

      ad.resume();
   }

   @Override
   public void onPause() {
      super.onPause();
      AdView ad = this.adView;
      if (ad != null) {
         ad.pause();
      }

   }

   @Override
   public void onBackPressed() {
      // Back destroys the ad before finish() instead of leaving that to onDestroy.
      ResourceReleaser.release();
      AdView ad = this.adView;
      if (ad != null) {
         ad.destroy();
      }

      this.finish();
   }

   @Override
   public void onDestroy() {
      AdView ad = this.adView;
      if (ad != null) {
         ad.destroy();
      }

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow enabled in onCreate just finishes this activity rather than navigating to a
      // parent screen.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Trims the input, then reports an empty result as "Must be filled!" and a failed type rule as
    * "invalid!" on the field itself. Otherwise it starts ResultCreateQR with the text and the
    * type.
    */
   public static final void onCreateClick(CreateQR activity, View view) {
      EditText input = activity.inputText;
      String text = String.valueOf(input == null ? null : input.getText()).trim();
      EditText errorField;
      String error;
      if (!"".equals(text)) {
         boolean valid;
         String type = activity.qrType;
         if (type == null) {
            valid = false;
         } else {
            switch (type) {
               case "1":
                  valid = true;
                  break;
               case "4": {
                  // A link must start with http://, https:// or www.
                  int httpIndex = text.toLowerCase().trim().indexOf("http://");
                  int httpsIndex = text.toLowerCase().trim().indexOf("https://");
                  int wwwIndex = text.toLowerCase().trim().indexOf("www.");
                  valid = !(httpIndex != 0 && httpsIndex != 0 && wwwIndex != 0);
                  break;
               }
               case "5":
                  // A phone number must contain at least one digit
                  valid = text.contains("0") || text.contains("1") || text.contains("2")
                          || text.contains("3") || text.contains("4") || text.contains("5")
                          || text.contains("6") || text.contains("7") || text.contains("8")
                          || text.contains("9");
                  break;
               default:
                  valid = false;
            }
         }

         if (valid) {
            Intent intent = new Intent(activity, ResultCreateQR.class);
            // Phone input becomes a tel: URI built from the trimmed text as typed, so "555 123" is
            // sent as "tel:555 123"; other types pass the text unchanged.
            intent.putExtra("textqr", "5".equals(activity.qrType) ? "tel:" + text : text);
            intent.putExtra("type_qr", activity.qrType);
            activity.startActivity(intent);
            return;
         }

         errorField = activity.inputText;
         if (errorField == null) {
            return;
         }

         error = "invalid!";
      } else {
         errorField = activity.inputText;
         if (errorField == null) {
            return;
         }

         error = "Must be filled!";
      }

      errorField.setError(error);
   }

   /**
    * Empties the field, and the text watcher then hides the clear button.
    */
   public static final void onClearClick(CreateQR activity, View view) {
      EditText input = activity.inputText;
      if (input != null) {
         input.setText("");
      }

   }

   /**
    * Sets the daily ad limit of 5 and the yyyyMMdd day-key format; qrType and lastDate get their
    * real values in onCreate.
    */
   public CreateQR() {
      this.qrType = "1";
      this.adShowLimit = 5;
      this.lastDate = "";
      this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
      new LinkedHashMap<>();
   }
}
