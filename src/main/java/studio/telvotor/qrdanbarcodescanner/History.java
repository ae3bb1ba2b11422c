/*
 * Shows the saved scan history from the SQLite "history" table in a vertical list, largest _id
 * first, and lets the user share, bookmark with a note, or delete one entry, or clear them all.
 * loadHistory reads every row into five parallel lists (keys, titles, times, types, results) that
 * share one index, decodes values stored with a marker prefix, and hands four of the lists to the
 * adapter. onItemMenuClick takes a position into those same lists, so every change must keep them
 * aligned. onResume loads a banner ad and either resumes or destroys it, based on a stored daily
 * counter and date.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Ref;

import app.qr.ui.HistoryDbHelper;
import app.qr.ui.HistoryAdListener;
import app.qr.ui.ViewIds;
import app.qr.ui.HistoryAdapter;
import app.qr.ui.AdPreferences;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class History extends AppCompatActivity {
    public RecyclerView recyclerView;

    public AdView adView;

    /**
     * Click count read from AdPreferences in onCreate; onResume compares it with maxDaily and
     * resets it to 0 when the day changes.
     */
    public int dailyCount;

    public ActionBar actionBar;

    /**
     * Holds a query result only while loadHistory runs; its finally block closes it.
     */
    public Cursor cursor;

    public HistoryDbHelper dbHelper;

    public SQLiteDatabase database;

    public AdPreferences settings;

    public HistoryAdapter adapter;

    /**
     * Row _id values as strings, at the same index as titles, times, types and results; unlike the
     * other four, this list is not passed to the adapter.
     */
    public List<String> keys = new ArrayList<>();

    public List<String> times = new ArrayList<>();

    public List<String> types = new ArrayList<>();

    public List<String> results = new ArrayList<>();

    public List<String> titles = new ArrayList<>();

    /**
     * The ad stays active while dailyCount <= maxDaily, so a count of 5 still resumes it and a
     * count of 6 destroys it.
     */
    public int maxDaily = 5;
    public String lastDate = "";
    /**
     * Day-precision pattern, so two moments on the same calendar day format to the same
     * eight-digit string and compare equal in onResume.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

    public History() {
        new DecimalFormat("#,###,###");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_resultscan);

        // Throws during creation if the theme gives no action bar, which lets later code use
        // actionBar directly.
        actionBar = Objects.requireNonNull(getSupportActionBar());

        settings = new AdPreferences(this);
        dailyCount = settings.getClickCount();
        lastDate = Objects.requireNonNull(settings.getDate());

        adView = (AdView) findViewById(R.id.adView);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // This one handle serves loadHistory, the clear action and every per-item action;
        // onDestroy closes dbHelper.
        dbHelper = new HistoryDbHelper(this, "qrc", 3);
        database = dbHelper.openDatabase();

        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (adView != null) {
                adView.destroy();  //destroy
            }
            finish();
            return true;
        } else if (itemId == R.id.clear_history) {
            // The size of times is the entry count; an empty history shows a toast instead of the
            // confirm dialog.
            if (times.size() > 0) {

                // The holder lets the listener lambda reach a dialog that is only created after
                // the lambda exists; element is set before show, so a click can always dismiss it.
                Ref.ObjectRef<Dialog> dialog = new Ref.ObjectRef<>();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle("Confirm");
                builder.setMessage("Delete all history ?");

                DialogInterface.OnClickListener dialogClickListener = (dialogInterface, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Removes every row; loadHistory then re-queries, which yields a count of
                        // 0 and empty lists.
                        String sql = "DELETE FROM " + "history";
                        if (database != null) {
                            database.execSQL(sql);
                        }
                        loadHistory();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        dialog.element.dismiss();
                    }
                };
                builder.setPositiveButton("YES", dialogClickListener);
                builder.setNeutralButton("CANCEL", dialogClickListener);

                Dialog created = builder.create();
                dialog.element = created;
                created.show();

            } else {
                Toast.makeText(this, "No history", Toast.LENGTH_SHORT).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes with Base64.DEFAULT and reads the bytes as UTF-8; malformed Base64 makes
     * Base64.decode throw IllegalArgumentException.
     */
    public final String decodeBase64(String str) {
        return new String(Base64.decode(str, Base64.DEFAULT), Charset.forName("UTF-8"));
    }

    public final void loadHistory() {
        try {
            // "WHERE 1" matches every row, and descending _id puts the largest id at index 0.
            cursor = database == null ? null : database.rawQuery("SELECT * FROM history WHERE 1 ORDER BY _id DESC", null);

            if (actionBar != null) {
                // With 3 rows the title reads "History (3)"; a null database concatenates as
                // "History (null)".
                actionBar.setTitle("History (" + (cursor == null ? null : Integer.valueOf(cursor.getCount())) + ')');
            }

            // New list instances on each load, so an adapter built earlier keeps its old lists
            // untouched.
            keys = new ArrayList<>();
            titles = new ArrayList<>();
            times = new ArrayList<>();
            types = new ArrayList<>();
            results = new ArrayList<>();

            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String teks = cursor.getString(cursor.getColumnIndex("result_text"));

                // Encoded entries carry this prefix followed by Base64 text
                if (title.indexOf("_encodeX2|_") == 0) {
                    // indexOf(...) == 0 only tests for a leading marker, but replace strips every
                    // occurrence before the rest is Base64-decoded.
                    title = decodeBase64(title.replace("_encodeX2|_", ""));
                }
                if (teks.indexOf("_encodeX2|_") == 0) {
                    teks = decodeBase64(teks.replace("_encodeX2|_", ""));
                }

                // A null _id, waktu or result_type makes requireNonNull throw; the finally block
                // still closes the cursor.
                keys.add(Objects.requireNonNull(cursor.getString(cursor.getColumnIndex("_id"))));
                titles.add(title);
                times.add(Objects.requireNonNull(cursor.getString(cursor.getColumnIndex("waktu"))));
                types.add(Objects.requireNonNull(cursor.getString(cursor.getColumnIndex("result_type"))));
                results.add(teks);
            }

            // The adapter gets titles, times, types and results but not keys, so positions are the
            // only link back to row ids.
            adapter = new HistoryAdapter(this, titles, times, types, results);
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }

        } finally {
            // Runs even when decoding or requireNonNull throws, and the exception still propagates
            // to the caller.
            cursor.close();
        }

    }


    /**
     * which 0 shares, 1 bookmarks and 2 deletes; any other value does nothing. position indexes
     * the activity's parallel lists.
     */
    public static final void onItemMenuClick(History activity, int position, DialogInterface dialogInterface, int which) {
        if (which == 0) {
            String text = activity.results.get(position);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(sendIntent, "Share via"));
        } else if (which == 1) {
            String key = activity.keys.get(position);
            View mDialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_catatan, null);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity);
            mBuilder.setView(mDialogView);
            mBuilder.setTitle("Bookmark");
            mBuilder.setCancelable(false);
            TextView title = (TextView) mDialogView.findViewById(ViewIds.tv_content_ctt);
            EditText mcatatan = (EditText) mDialogView.findViewById(ViewIds.etcatatan_ctt);
            Button mgo = (Button) mDialogView.findViewById(ViewIds.dialogGo_ctt);
            Button mclose = (Button) mDialogView.findViewById(ViewIds.dialogCancel_ctt);
            // keys holds unique _id values, so indexOf(key) returns the same index as position.
            title.setText(activity.titles.get(activity.keys.indexOf(key)));
            mgo.setText("Save");
            mclose.setText("Cancel");
            mcatatan.setHint("add Note");
            AlertDialog mAlertDialog = mBuilder.show();
            mgo.setOnClickListener(view -> {
                String catatan = mcatatan.getText().toString();

                String id = key;
                // Doubles each single quote so the note fits inside the quoted SQL literal; for
                // example it's becomes it''s.
                String note = catatan.replace("'", "''");
                // INSERT ... SELECT copies the stored history columns, which may still carry the
                // encode marker, rather than the decoded list values, and adds the note as
                // catatan.
                String sql = "INSERT INTO " + "bookmark" + "(title,waktu,result_type,result_text,catatan) SELECT title,waktu,result_type,result_text,'" + note + "'" + " FROM " + "history" + " WHERE _id='" + id + '\'';
                if (activity.database != null) {
                    activity.database.execSQL(sql);
                    Toast.makeText(
                            activity,
                            "Bookmarked",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                // The dialog closes even when the database is null, in which case nothing is
                // written and no toast appears.
                mAlertDialog.dismiss();
            });
            mclose.setOnClickListener(view -> mAlertDialog.dismiss());
        } else if (which == 2) {
            Ref.ObjectRef<Dialog> dialog = new Ref.ObjectRef<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Confirm");
            builder.setMessage("Want to delete?");


            DialogInterface.OnClickListener dialogClickListener = (clickedDialog, button) -> {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    // The id is read when YES is pressed, using the position captured when the
                    // menu was opened.
                    String id = activity.keys.get(position);
                    String sql = "DELETE FROM " + "history" + " WHERE _id='" + id + '\'';
                    if (activity.database != null) {
                        activity.database.execSQL(sql);

                        Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                        // Removes the same index from all five lists to keep them aligned; the
                        // adapter is then refreshed without a new query.
                        activity.keys.remove(position);
                        activity.titles.remove(position);
                        activity.times.remove(position);
                        activity.types.remove(position);
                        activity.results.remove(position);

                        if (activity.actionBar != null) {
                            // Count after removal, so 4 entries become "History (3)".
                            activity.actionBar.setTitle("History (" + activity.keys.size() + ")");
                        }

                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                        }
                    }
                } else if (button == DialogInterface.BUTTON_NEUTRAL) {
                    dialog.element.dismiss();
                }
            };

            builder.setPositiveButton("YES", dialogClickListener);
            builder.setNeutralButton("CANCEL", dialogClickListener);

            Dialog created = builder.create();
            dialog.element = created;
            created.show();


        }
    }


    @Override
    public void onBackPressed() {
        if (adView != null) {
            adView.destroy();  //destroy
        }
        ResourceReleaser.release();

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request is built on every resume, and the listener is attached after the load
        // call.
        AdRequest request = new AdRequest.Builder().build();
        if (adView != null) {
            adView.loadAd(request);
        }
        if (adView != null) {
            adView.setAdListener(new HistoryAdListener(this));
        }
        String currentDate = dateFormat.format(new Date());
        // Same day: resume the ad while the count is within maxDaily, or destroy it otherwise.
        if (Objects.equals(lastDate, currentDate)) {
            if (adView != null) {
                if (dailyCount <= maxDaily) {
                    adView.resume();
                } else {
                    adView.destroy();
                }
            }
        } else {
            // New day: reset the counter, store both the count and the date, then resume the ad.
            dailyCount = 0;
            lastDate = currentDate;
            if (settings != null) {
                settings.setClickCount(dailyCount);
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
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the ad and closes the database helper before the superclass teardown.
        if (adView != null) {
            adView.destroy();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

}
