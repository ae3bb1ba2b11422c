/*
 * Collects an e-mail address, subject and body, checks the address, and hands a MATMSG: string
 * built from them to ResultCreateQR. onCreateClick reads all three fields but validates only the
 * address. It escapes the subject and body before joining them. The banner ad follows a daily cap:
 * onCreate loads the stored count and day key from AdPreferences. onResume then destroys the ad
 * once the count passes adShowLimit on the same day, or resets both when the day changes.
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
import app.qr.ui.EmailAdListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class CreateQR_email extends AppCompatActivity {
   public EditText toField;

   public EditText subjectField;

   public EditText bodyField;

   public Button createButton;

   public ImageButton clearButton;

   public ActionBar actionBar;

   /**
    * Taken from the "type_qr" extra in onCreate and only forwarded to ResultCreateQR; the
    * constructor's "6" is replaced, and becomes null if the extra is missing.
    */
   public String qrType;

   public AdView adView;

   public AdPreferences prefs;

   public int adShowCount;

   public int adShowLimit;

   public String lastDate;

   public SimpleDateFormat dateFormat;

   @Override
   public void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.actionBar = this.getSupportActionBar();
      this.qrType = this.getIntent().getStringExtra("type_qr");
      // One layout serves every type here; it must hold the to, subject, body, clear and create
      // views looked up below.
      this.setContentView(R.layout.create_qr_email);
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
      this.toField = (EditText)this.findViewById(R.id.et_to);
      this.subjectField = (EditText)this.findViewById(R.id.et_subject);
      this.bodyField = (EditText)this.findViewById(R.id.et_textqr);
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

      EditText body = this.bodyField;
      if (body != null) {
         // Only the body field is watched, so the clear button's visibility follows the body
         // alone, and the setText("") in onClearClick hides it again.
         body.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               EditText text = CreateQR_email.this.bodyField;
               ImageButton clearView;
               // The clear button is only shown while there is text
               if ("".equals(String.valueOf(text == null ? null : text.getText()))) {
                  clearView = CreateQR_email.this.clearButton;
                  if (clearView != null) {
                     clearView.setVisibility(View.GONE);
                  }
               } else {
                  clearView = CreateQR_email.this.clearButton;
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
      AdRequest adRequest = new AdRequest.Builder().build();
      AdView ad = this.adView;
      if (ad != null) {
         ad.loadAd(adRequest);
      }

      ad = this.adView;
      if (ad != null) {
         ad.setAdListener(new EmailAdListener(this));
      }

      String today = this.dateFormat.format(new Date());
      // Same day: drop the ad once the count exceeds the limit; a new day resets the count
      if (today.equals(this.lastDate)) {
         ad = this.adView;
         if (ad == null) {
            return;
         }

         // With adShowLimit at 5, a stored count of 6 destroys the ad on the same day, while a
         // count of 5 still lets it resume.
         if (this.adShowCount > this.adShowLimit) {
            ad.destroy();
            return;
         }
      } else {
         // On a new day the in-memory and stored counts both go to zero and today's key is saved.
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
      // Back destroys the ad before finishing instead of leaving that to onDestroy.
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
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Puts a backslash before each character that the MATMSG: and MECARD: formats reserve: \, ;
    * and :.
    */
   static String escape(String value) {
      // The class captures one reserved character, and the replacement writes a literal backslash
      // followed by it, so "Hi; a:b" becomes "Hi\; a\:b".
      return value.replaceAll("([\\\\;:])", "\\\\$1");
   }

   /**
    * Only the address is required and checked; an empty subject or body yields an empty SUB or
    * BODY value.
    */
   public static final void onCreateClick(CreateQR_email activity, View view) {
      EditText to = activity.toField;
      String address = String.valueOf(to == null ? null : to.getText()).trim();
      EditText subjectInput = activity.subjectField;
      String subject = String.valueOf(subjectInput == null ? null : subjectInput.getText()).trim();
      EditText bodyInput = activity.bodyField;
      String body = String.valueOf(bodyInput == null ? null : bodyInput.getText()).trim();
      EditText errorField;
      String error;
      if (!"".equals(address)) {
         // An address must contain both '@' and '.'
         boolean hasAt = address.toLowerCase().trim().contains("@");
         boolean hasDot = address.toLowerCase().trim().contains(".");
         boolean valid = hasAt && hasDot;
         if (valid) {
            Intent intent = new Intent(activity, ResultCreateQR.class);
            intent.putExtra("textqr", "MATMSG:TO:" + address + ";SUB:" + escape(subject) + ";BODY:" + escape(body) + ";");
            intent.putExtra("type_qr", activity.qrType);
            activity.startActivity(intent);
            return;
         }

         errorField = activity.toField;
         if (errorField == null) {
            return;
         }

         error = "invalid email!";
      } else {
         errorField = activity.toField;
         if (errorField == null) {
            return;
         }

         error = "Must be filled!";
      }

      errorField.setError(error);
   }

   /**
    * Clears only the body; the address and subject keep their text.
    */
   public static final void onClearClick(CreateQR_email activity, View view) {
      EditText body = activity.bodyField;
      if (body != null) {
         body.setText("");
      }

   }

   /**
    * Sets the daily ad limit of 5 and the yyyyMMdd day-key format; qrType and lastDate get their
    * real values in onCreate.
    */
   public CreateQR_email() {
      this.qrType = "6";
      this.adShowLimit = 5;
      this.lastDate = "";
      this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
      new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
      new LinkedHashMap<>();
   }
}
