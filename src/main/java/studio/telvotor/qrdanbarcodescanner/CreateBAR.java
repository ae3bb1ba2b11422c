/*
 * Lets the user pick one of twelve barcode formats, enter content, and open ResultCreateBAR with
 * the trimmed content as extra "textqr" and the format number as "type_bar". The format arrives as
 * a "type_bar" string extra holding 1 to 12. It is shown by name and can be changed in a
 * searchable dialog. barType, barTypes and the visibility of the two input fields are the state
 * shared by the dialog, setInputMode and the create click. Only one of the text and number fields
 * is visible at a time, and the clear, create and mode-switch code read whichever one is. A banner
 * ad is loaded on each resume and destroyed for the rest of the day once a stored count passes a
 * limit.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;

import app.qr.ui.BarAdListener;
import app.qr.ui.AdPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

public final class CreateBAR extends AppCompatActivity {
    public Button createButton;
    public Dialog typeDialog;
    /**
     * Format names in a fixed order, where a format's number is its index plus one, so the list
     * must be filled before barType is turned into a name.
     */
    public ArrayList<String> barTypes;
    /**
     * Today's ad count, read from AdPreferences in onCreate and reset to zero in onResume when the
     * day changes.
     */
    public int adShowCount;
    public AdPreferences settingsStore;
    /**
     * Day of the stored ad count as yyyyMMdd text, compared with today's date in onResume.
     */
    public String lastAdDate;
    public AdView adView;
    public ImageButton clearButton;
    /**
     * Message set on the visible field when the length check fails; setInputMode rewrites it only
     * for formats 4 to 12, where it is also shown as the note.
     */
    public String errorMessage;
    public EditText numberInput;
    public TextView noteText;
    public TextView typeText;
    public ActionBar actionBar;
    public EditText textInput;
    /**
     * Selected format number as a decimal string, "1" to "12"; onCreate replaces the default with
     * the intent extra and onTypeSelected updates it.
     */
    public String barType;
    public SimpleDateFormat dateFormat;
    public LinearLayout dropdownLayout;
    /**
     * Limit for adShowCount; onResume destroys the ad only when the count is strictly above it.
     */
    public int maxAdCount;

    /**
     * Defaults before onCreate runs; barType is replaced by the intent extra there, and dateFormat
     * produces eight-digit day strings.
     */
    public CreateBAR() {
        this.maxAdCount = 5;
        this.lastAdDate = "";
        this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        this.barType = "1";
        this.errorMessage = "invalid!";
        new SimpleDateFormat("yyyy/M/dd hh:mm:ss", Locale.getDefault());
        new LinkedHashMap();
    }

    /**
     * Opens a searchable list of barTypes. A tap while the dialog is already showing does nothing;
     * otherwise a new Dialog replaces the one held in typeDialog.
     */
    public static final void showTypeDialog(CreateBAR activity, View view) {
        Dialog dialog = activity.typeDialog;
        if (dialog != null) {
            if (dialog == null) {
                return;
            }
            Intrinsics.checkNotNull(dialog);
            if (dialog.isShowing()) {
                return;
            }
        }
        activity.typeDialog = new Dialog(activity);
        dialog = activity.typeDialog;
        if (dialog != null) {
            dialog.setContentView(R.layout.layout_searchable_spinner);
        }
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        WindowManager.LayoutParams currentParams = null;
        dialog = activity.typeDialog;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                currentParams = window.getAttributes();
            }
        }
        layoutParams.copyFrom(currentParams);
        layoutParams.width = -1;
        layoutParams.height = 0;
        // The dialog is sized to 75% of screen width and 65% of height, so a 1080 x 2340 screen
        // gives 810 x 1521 pixels.
        int dialogWidth = (int)(((float)activity.getResources().getDisplayMetrics().widthPixels) * 0.75f);
        int dialogHeight = (int)(((float)activity.getResources().getDisplayMetrics().heightPixels) * 0.65f);
        dialog = activity.typeDialog;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // -1 as an ARGB int is opaque white.
                window.setBackgroundDrawable(new ColorDrawable(-1));
            }
        }
        if ((dialog = activity.typeDialog) != null) {
            dialog.show();
        }
        if ((dialog = activity.typeDialog) != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(dialogWidth, dialogHeight);
            }
        }
        dialog = activity.typeDialog;
        Intrinsics.checkNotNull(dialog);
        EditText editText = (EditText)dialog.findViewById(R.id.editText_of_searchableSpinner);
        dialog = activity.typeDialog;
        Intrinsics.checkNotNull(dialog);
        ListView listView = (ListView)dialog.findViewById(R.id.listView_of_searchableSpinner);
        ArrayList<String> types = activity.barTypes;
        Intrinsics.checkNotNull(types);
        // Filtering below narrows what the adapter shows and also what getItem returns for a
        // position.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.support_simple_spinner_dropdown_item, types);
        listView.setAdapter(arrayAdapter);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // ArrayAdapter's filter narrows the list to names matching the typed text.
                arrayAdapter.getFilter().filter(charSequence);
            }
        });
        // position refers to the filtered list, which onTypeSelected maps back to the full
        // barTypes list.
        listView.setOnItemClickListener((adapterView, itemView, position, id) -> onTypeSelected(activity, arrayAdapter, adapterView, itemView, position, id));
    }

    /**
     * Stores the choice as its 1-based place in barTypes, whatever the search shows: DATA_MATRIX
     * becomes "1". The input mode
     * is switched before the dialog closes.
     */
    public static final void onTypeSelected(CreateBAR activity, ArrayAdapter arrayAdapter, AdapterView adapterView, View view,
            int position, long id) {
        TextView textView = activity.typeText;
        if (textView != null) {
            textView.setText((CharSequence)arrayAdapter.getItem(position));
        }
        // Example: after typing "UPC" the list shows UPC_A and UPC_E; position 0 gives UPC_A,
        // indexOf returns 8, so barType becomes "9".
        int type = activity.barTypes.indexOf(arrayAdapter.getItem(position)) + 1;
        activity.barType = String.valueOf(type);
        activity.setInputMode(type);
        Dialog dialog = activity.typeDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Empties whichever field is visible (0 is View.VISIBLE), and that field's text watcher then
     * hides the clear button. Returns without effect if that field is absent.
     */
    public static final void onClearClick(CreateBAR activity, View view) {
        EditText input;
        final boolean inputTypeText = activity.textInput != null && activity.textInput.getVisibility() == 0 ? true : false;
        if (inputTypeText) {
            input = activity.textInput;
            if (input == null) {
                return;
            }
        } else {
            input = activity.numberInput;
            if (input == null) {
                return;
            }
        }
        input.setText((CharSequence)"");
    }

    public static final void onCreateClick(CreateBAR activity, View view) {
        // Trim leading and trailing whitespace of the text field
        String text = String.valueOf(activity.textInput == null ? null : activity.textInput.getText());
        int textEnd = text.length() - 1;
        int textStart = 0;
        boolean textStartFound = false;
        // Characters with codes up to 32, meaning space and control characters, count as
        // whitespace. Example: "  ab " moves textStart to 2, then textEnd from 4 to 3, giving
        // "ab"; an all-space string ends with textStart past textEnd and yields "".
        while (textStart <= textEnd) {
            boolean isWhitespace = Intrinsics.compare((int)text.charAt(!textStartFound ? textStart : textEnd), 32) <= 0;
            if (!textStartFound) {
                if (!isWhitespace) {
                    textStartFound = true;
                    continue;
                }
                ++textStart;
                continue;
            }
            if (!isWhitespace) break;
            --textEnd;
        }
        String trimmedText = text.subSequence(textStart, textEnd + 1).toString();
        // Trim leading and trailing whitespace of the number field
        String number = String.valueOf(activity.numberInput != null ? activity.numberInput.getText() : null);
        int numberEnd = number.length() - 1;
        int numberStart = 0;
        boolean numberStartFound = false;
        while (numberStart <= numberEnd) {
            boolean isWhitespace = Intrinsics.compare((int)number.charAt(!numberStartFound ? numberStart : numberEnd), 32) <= 0;
            if (!numberStartFound) {
                if (!isWhitespace) {
                    numberStartFound = true;
                    continue;
                }
                ++numberStart;
                continue;
            }
            if (!isWhitespace) break;
            --numberEnd;
        }
        String trimmedNumber = number.subSequence(numberStart, numberEnd + 1).toString();
        // The content comes from the text field when it is visible, otherwise from the number
        // field.
        String content = trimmedText;
        if (activity.textInput == null || activity.textInput.getVisibility() != 0) {
            content = trimmedNumber;
        }
        // Content that is empty after trimming is refused with a fixed message instead of
        // errorMessage.
        if (!Intrinsics.areEqual(content, "")) {
            // Only format 8, which is ITF in barTypes order, has a length check here: 30
            // characters pass and 31 fail. Every other format passes any non-empty content on.
            Boolean valid = Intrinsics.areEqual(activity.barType, "8") ? content.length() <= 30 : Boolean.TRUE;
            Intrinsics.checkNotNull(valid);
            if (valid.booleanValue()) {
                Intent intent = new Intent(activity, ResultCreateBAR.class);
                intent.putExtra("textqr", content);
                intent.putExtra("type_bar", activity.barType);
                activity.startActivity(intent);
            } else {
                EditText input;
                boolean textVisible = activity.textInput != null && activity.textInput.getVisibility() == 0;
                if (!textVisible) {
                    input = activity.numberInput;
                    if (input == null) {
                        return;
                    }
                } else {
                    input = activity.textInput;
                    if (input == null) {
                        return;
                    }
                }
                // errorMessage holds the text setInputMode chose for the current format.
                input.setError((CharSequence)activity.errorMessage);
            }
        } else {
            EditText input;
            boolean textVisible = activity.textInput != null && activity.textInput.getVisibility() == 0;
            if (!textVisible) {
                input = activity.numberInput;
                if (input == null) {
                    return;
                }
            } else {
                input = activity.textInput;
                if (input == null) {
                    return;
                }
            }
            input.setError((CharSequence)"Must be filled!");
        }
    }

    /**
     * Shows the text field for formats 1 to 3 (DATA_MATRIX, AZTEC, PDF_417) and the number field
     * for 4 to 12, with a matching note. The visible field's error is cleared first, because the
     * check reads which field is visible before the switch changes it.
     */
    public final void setInputMode(int type) {
        TextView textView = null;
        if (this.textInput != null && this.textInput.getVisibility() == 0) {
            textView = this.textInput;
        } else {
            textView = this.numberInput;
        }
        if (textView != null) {
            textView.setError(null);
        }
        if (type < 4) {
            EditText editText = this.textInput;
            if (editText != null) {
                // 0 is View.VISIBLE and 8 is View.GONE, so the hidden field takes no space in the
                // layout.
                editText.setVisibility(0);
            }
            if ((editText = this.numberInput) != null) {
                editText.setVisibility(8);
            }
            TextView note = this.noteText;
            if (note == null) {
                return;
            }
            note.setText((CharSequence)"Text or number");
        } else {
            EditText editText = this.textInput;
            if (editText != null) {
                editText.setVisibility(8);
            }
            if ((editText = this.numberInput) != null) {
                editText.setVisibility(0);
            }
            // Example: 9 gives the 12-digit message, 8 the 30-digit one, and 4 to 7 or 10 to 12
            // plain "Number only".
            this.errorMessage = type != 8 ? (type != 9 ? "Number only" : "1. Number only\n2. Maximum 12 digit") : "1. Number only\n2. Maximum 30 digit";
            TextView note = this.noteText;
            if (note == null) {
                return;
            }
            note.setText((CharSequence)this.errorMessage);
        }
    }

    /**
     * Reads the format from the "type_bar" extra, loads the ad counter, finds the views, fills
     * barTypes, then applies the format and wires the handlers. A missing extra makes checkNotNull
     * throw, and a number outside 1 to 12 makes the list lookup throw.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.actionBar = this.getSupportActionBar();
        this.barType = this.getIntent().getStringExtra("type_bar");
        this.setContentView(R.layout.create_bar);
        ActionBar a2 = this.actionBar;
        if (a2 != null) {
            a2.setDisplayHomeAsUpEnabled(true);
        }
        if ((a2 = this.actionBar) != null) {
            a2.setHomeButtonEnabled(true);
        }
        // The stored count and date must both be present, because a null from AdPreferences makes
        // checkNotNull throw.
        this.settingsStore = new AdPreferences(this);
        Integer clickCount = this.settingsStore == null ? null : this.settingsStore.getClickCount();
        Intrinsics.checkNotNull(clickCount);
        this.adShowCount = clickCount;
        String savedDate = this.settingsStore == null ? null : this.settingsStore.getDate();
        Intrinsics.checkNotNull(savedDate);
        this.lastAdDate = savedDate;
        this.adView = (AdView)this.findViewById(R.id.adView);
        this.textInput = (EditText)this.findViewById(R.id.et_textbar);
        this.numberInput = (EditText)this.findViewById(R.id.et_textbarnumber);
        this.noteText = (TextView)this.findViewById(R.id.textnote);
        this.clearButton = (ImageButton)this.findViewById(R.id.bclear);
        this.createButton = (Button)this.findViewById(R.id.bt_createqr);
        this.dropdownLayout = (LinearLayout)this.findViewById(R.id.text_view_for_dropdown);
        this.typeText = (TextView)this.findViewById(R.id.texttipe);
        // The list order defines the type numbers, 1 to 12. Reordering or inserting an entry
        // changes which barcode each stored number means, and it moves the type-below-4
        // text/number split.
        this.barTypes = new ArrayList<>();
        ArrayList<String> types = this.barTypes;
        if (types != null) {
            types.add("DATA_MATRIX");
        }
        if (types != null) {
            types.add("AZTEC");
        }
        if (types != null) {
            types.add("PDF_417");
        }
        if (types != null) {
            types.add("CODE_39");
        }
        if (types != null) {
            types.add("CODE_93");
        }
        if (types != null) {
            types.add("CODE_128");
        }
        if (types != null) {
            types.add("CODABAR");
        }
        if (types != null) {
            types.add("ITF");
        }
        if (types != null) {
            types.add("UPC_A");
        }
        if (types != null) {
            types.add("UPC_E");
        }
        if (types != null) {
            types.add("EAN_8");
        }
        if (types != null) {
            types.add("EAN_13");
        }
        TextView view = this.typeText;
        if (view != null) {
            types = this.barTypes;
            String typeName;
            if (types == null) {
                typeName = null;
            } else {
                Integer typeIndex = this.barType == null ? null : Integer.parseInt(this.barType);
                Intrinsics.checkNotNull(typeIndex);
                // For this lookup the extra must be between 1 and 12. For example, "4" shows
                // CODE_39.
                typeName = types.get(typeIndex.intValue() - 1);
            }
            view.setText((CharSequence)typeName);
        }
        LinearLayout layout = this.dropdownLayout;
        if (layout != null) {
            // Tapping the format row opens the searchable dialog.
            layout.setOnClickListener(clicked -> showTypeDialog(this, clicked));
        }
        if (this.textInput != null) {
            this.textInput.setHint((CharSequence)"input Text Barcode here");
        }
        if (this.numberInput != null) {
            this.numberInput.setHint((CharSequence)"input Text Barcode here");
        }
        // This is the same parse as the name lookup above; setInputMode then shows the field that
        // fits the incoming format.
        Integer mode = null;
        if (this.barType != null) {
            mode = Integer.parseInt(this.barType);
        }
        Intrinsics.checkNotNull(mode);
        this.setInputMode(mode);
        Button button = this.createButton;
        if (button != null) {
            button.setOnClickListener(clicked -> onCreateClick(this, clicked));
        }
        ImageButton clear = this.clearButton;
        if (clear != null) {
            clear.setOnClickListener(clicked -> onClearClick(this, clicked));
        }
        EditText input = this.textInput;
        if (input != null) {
            input.addTextChangedListener(new TextWatcher(){

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    ImageButton imageButton = CreateBAR.this.clearButton;
                    if (imageButton != null) {
                        // The clear button is hidden (8, View.GONE) while the text field is empty
                        // and shown otherwise.
                        int visibility = Intrinsics.areEqual(String.valueOf(CreateBAR.this.textInput == null ? null : CreateBAR.this.textInput.getText()), "") ? 8 : 0;
                        imageButton.setVisibility(visibility);
                    }
                }
            });
        }
        if ((input = this.numberInput) != null) {
            input.addTextChangedListener(new TextWatcher(){

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    ImageButton imageButton = CreateBAR.this.clearButton;
                    if (imageButton != null) {
                        // The same rule applies to the number field, and each watcher reads only
                        // its own field.
                        int visibility = Intrinsics.areEqual(String.valueOf(CreateBAR.this.numberInput == null ? null : CreateBAR.this.numberInput.getText()), "") ? 8 : 0;
                        imageButton.setVisibility(visibility);
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action bar's up arrow closes this screen.
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the banner while the screen is hidden; onResume resumes or destroys it.
        AdView adView = this.adView;
        if (adView != null && adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back destroys the ad and finishes directly, without calling the superclass handler.
        ResourceReleaser.release();
        AdView adView = this.adView;
        if (adView != null) {
            Intrinsics.checkNotNull(adView);
            adView.destroy();
        }
        this.finish();
    }

    @Override
    public void onDestroy() {
        AdView adView = this.adView;
        if (adView != null && adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new ad is requested on every resume, before the daily limit is checked, so the check
        // afterwards decides whether the view is destroyed or resumed.
        final AdRequest adRequest = new AdRequest.Builder().build();
        AdView adView = this.adView;
        if (adView != null) {
            adView.loadAd(adRequest);
        }
        if ((adView = this.adView) != null) {
            adView.setAdListener(new BarAdListener(this));
        }
        // Today as yyyyMMdd text; if it equals lastAdDate, the stored count still belongs to
        // today.
        String string2 = this.dateFormat.format(new Date());
        if (Intrinsics.areEqual(this.lastAdDate, string2)) {
            adView = this.adView;
            if (adView == null) {
                return;
            }
            // Stop showing ads once today's count passes the limit
            if (this.adShowCount > this.maxAdCount) {
                if (adView == null) {
                    return;
                }
                // With maxAdCount 5, a count of 6 destroys the view and skips resume(), while a
                // count of 5 still resumes it.
                adView.destroy();
                return;
            }
            if (adView == null) {
                return;
            }
        } else {
            // A new day: reset the stored counter and date
            this.adShowCount = 0;
            this.lastAdDate = string2;
            AdPreferences preferences = this.settingsStore;
            if (preferences != null) {
                preferences.setClickCount(0);
            }
            if ((preferences = this.settingsStore) != null) {
                string2 = this.lastAdDate;
                Intrinsics.checkNotNull(string2);
                preferences.setDate(string2);
            }
            if ((adView = this.adView) == null) return;
            if (adView == null) return;
        }
        // Reached when the day is unchanged and the count is within the limit, or right after a
        // daily reset.
        adView.resume();
    }
}
