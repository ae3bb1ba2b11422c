/*
 * Lists bookmarked scans stored in the SQLite table "bookmark", reached through a HistoryDbHelper
 * opened in onCreate. loadBookmarks queries every row newest first, Base64-decodes titles and
 * texts marked with a prefix, and fills six index-aligned lists that feed a BookmarkAdapter on the
 * RecyclerView. showItemOptions handles a per-item choice: share the text with its note, or
 * confirm a delete that deleteBookmark applies to the row and to the same index in every list. The
 * clear menu item confirms through clearAll, which empties the table and reloads. The AdView and
 * its daily usage count behave as in the about screen.
 */
package studio.telvotor.qrdanbarcodescanner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.qr.ui.AdPreferences;
import app.qr.ui.BookmarkAdapter;
import app.qr.ui.BookmarkDateTracker;
import app.qr.ui.HistoryDbHelper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class Bookmark extends AppCompatActivity {
  public ActionBar actionBar;
  public AdView adView;
  /**
   * Opened in onCreate and may stay null; every query or statement checks it first.
   */
  public SQLiteDatabase database;
  public HistoryDbHelper dbHelper;
  /**
   * Reassigned by each loadBookmarks call and closed in that method's finally block.
   */
  public Cursor cursor;
  public RecyclerView bookmarkList;
  public BookmarkAdapter adapter;
  /**
   * The six lists run in parallel, so index i in each describes the same database row, and every
   * removal must touch all of them at the same index.
   */
  public List<String> ids;
  public List<String> timestamps;
  public List<String> resultTypes;
  public List<String> resultTexts;
  public List<String> notes;
  public List<String> titles;
  public int maxUsageCount;
  public int usageCount;
  public AdPreferences usageStore;
  public String lastDate;
  public SimpleDateFormat dateFormat;

  /**
   * Listener for the delete-all dialog. which is a DialogInterface button constant: -1 is the
   * positive YES button and -3 the neutral CANCEL button.
   */
  public static final void clearAll(Bookmark bookmark, Ref.ObjectRef dialog, DialogInterface dialogInterface, int which) {
    switch (which) {
      case -1:
        try {
          // Keeps the IOException handler valid for the compiler
          if (false) {
            throw (IOException) null;
          }

          // Builds "DELETE FROM bookmark", which removes every row.
          String sQuery = Intrinsics.stringPlus("DELETE FROM ", "bookmark");
          SQLiteDatabase db = bookmark.database;
          if (db != null) {
            db.execSQL(sQuery);
          }

          // Reloading rebuilds the lists and the adapter, so the title then shows "Bookmarks (0)".
          bookmark.loadBookmarks();
        } catch (IOException ex) {
          // Any IOException surfaces as an Error.
          throw new Error("Error upgrade database!");
        }
        break;
      case -3:
        AlertDialog sDialog = (AlertDialog) dialog.element;
        sDialog.dismiss();
        break;
      default:
    }
  }

  /**
   * position is an index into the parallel lists; the row id is read from ids at that index.
   */
  public static final void deleteBookmark(Bookmark bookmark, int position, Ref.ObjectRef dialog, DialogInterface dialogInterface, int which) {
    switch (which) {
      case -1:
        // The id is read before the lists shrink, because the removals below shift later entries
        // down.
        String id = bookmark.ids.get(position);
        try {
          // Keeps the IOException handler valid for the compiler
          if (false) {
            throw (IOException) null;
          }

          String sQuery = "DELETE FROM bookmark WHERE _id=?";
          boolean deleted = false;
          SQLiteDatabase db = bookmark.database;
          if (db != null) {
            // The id is passed as a bound argument for the ? placeholder.
            db.execSQL(sQuery, new Object[]{id});
            deleted = true;
          }

          // Only true when the database was open and execSQL ran, so the lists are left untouched
          // otherwise.
          if (deleted) {
            Toast.makeText(bookmark, "Deleted", Toast.LENGTH_SHORT).show();
            // Removing the same index from all six lists keeps them aligned. For example, deleting
            // position 2 of 5 leaves 4 entries in each list, and the title becomes "Bookmarks
            // (4)".
            bookmark.ids.remove(position);
            bookmark.titles.remove(position);
            bookmark.timestamps.remove(position);
            bookmark.resultTypes.remove(position);
            bookmark.resultTexts.remove(position);
            bookmark.notes.remove(position);
            ActionBar bar = bookmark.actionBar;
            if (bar != null) {
              bar.setTitle("Bookmarks (" + bookmark.ids.size() + ")");
            }
            RecyclerView.Adapter listAdapter = bookmark.adapter;
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          }
        } catch (IOException ex) {
          throw new Error("Error");
        }
        break;
      case -3:
        AlertDialog sDialog = (AlertDialog) dialog.element;
        sDialog.dismiss();
        break;
      default:
    }
  }

  /**
   * which is the chosen option: 0 shares the item and 1 asks whether to delete it.
   */
  public static final void showItemOptions(Bookmark bookmark, int position, DialogInterface dialogInterface, int which) {
    switch (which) {
      case 0:
        String sdialog = bookmark.resultTexts.get(position);
        String sNote = bookmark.notes.get(position);
        boolean hasNote;
        // An empty note shares only the scan text. Text "abc" with note "x" is shared as
        // "abc\n\nnote: x".
        if (sNote.length() > 0) {
          hasNote = true;
        } else {
          hasNote = false;
        }

        String isi;
        if (hasNote) {
          StringBuilder builder = new StringBuilder();
          isi = builder.append(sdialog).append("\n\nnote: ").append(sNote).toString();
        } else {
          isi = sdialog;
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.addFlags(268435456);
        shareIntent.putExtra("android.intent.extra.TEXT", isi);
        // Wraps the intent in a chooser titled "Share via".
        bookmark.startActivity(Intent.createChooser(shareIntent, "Share via"));
        break;
      case 1:
        // The holder lets the listener, created before the dialog exists, reach the dialog later
        // to dismiss it.
        Ref.ObjectRef dialog = new Ref.ObjectRef();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(bookmark);
        dialogBuilder.setTitle("Confirm");
        dialogBuilder.setMessage("Want to delete?");
        DialogInterface.OnClickListener listener =
                (clicked, button) -> deleteBookmark(bookmark, position, dialog, clicked, button);
        dialogBuilder.setPositiveButton("YES", listener);
        dialogBuilder.setNeutralButton("CANCEL", listener);
        Dialog created = dialogBuilder.create();
        // The listener dismisses through dialog.element, so it has to be set before show().
        dialog.element = created;
        created.show();
      default:
    }
  }

  @Override
  public void onBackPressed() {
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
    this.setContentView(R.layout.bookmark);
    ActionBar bar = this.getSupportActionBar();
    Intrinsics.checkNotNull(bar);
    this.actionBar = bar;
    this.usageStore = new AdPreferences(this);
    Integer storedCount;
    if (this.usageStore == null) {
      storedCount = null;
    } else {
      storedCount = this.usageStore.getClickCount();
    }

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

    // Opens the helper with database name "qrc" and version 3, and loadBookmarks reads the
    // "bookmark" table through it.
    this.dbHelper = new HistoryDbHelper(this, "qrc", 3);
    HistoryDbHelper helper = this.dbHelper;
    SQLiteDatabase db = null;
    if (helper != null) {
      db = helper.openDatabase();
    }

    this.database = db;
    this.bookmarkList = (RecyclerView) this.findViewById(R.id.list);
    RecyclerView list = this.bookmarkList;
    Intrinsics.checkNotNull(list);
    // A vertical, non-reversed list; the newest-first order comes from the query.
    list.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
    this.loadBookmarks();
  }

  /**
   * Inflates menu_history, whose clear_history item triggers the delete-all confirmation.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_history, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.clear_history:
        // timestamps.size() serves as the row count; with no rows a toast appears and no dialog is
        // shown.
        if (this.timestamps.size() > 0) {
          Ref.ObjectRef dialog = new Ref.ObjectRef();
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
          dialogBuilder.setTitle("Confirm");
          dialogBuilder.setMessage("Delete all Bookmark ?");
          DialogInterface.OnClickListener listener =
                  (clicked, button) -> clearAll(this, dialog, clicked, button);
          dialogBuilder.setPositiveButton("YES", listener);
          dialogBuilder.setNeutralButton("CANCEL", listener);
          Dialog created = dialogBuilder.create();
          // Set before show() so clearAll can dismiss through dialog.element.
          dialog.element = created;
          created.show();
        } else {
          Toast.makeText(this, "No Bookmark", Toast.LENGTH_SHORT).show();
        }

        handled = true;
        break;
      // Up button: the same ad.destroy() and finish as the back path, but without ResourceReleaser.
      case android.R.id.home:
        if (this.adView != null) {
          Intrinsics.checkNotNull(this.adView);
          this.adView.destroy();
        }
        this.finish();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onResume() {
    super.onResume();
    AdRequest request = new AdRequest.Builder().build();
    if (adView != null) {
      this.adView.loadAd(request);
    }
    if (adView != null) {
      this.adView.setAdListener(new BookmarkDateTracker(this));
    }
    // Today in yyyyMMdd form, compared with lastDate to detect a new day.
    String currentDate = this.dateFormat.format(new Date());
    AdView ad;
    if (Intrinsics.areEqual(this.lastDate, currentDate)) {
      ad = this.adView;
      if (ad == null) {
        return;
      }

      int count = this.usageCount;
      int max = this.maxUsageCount;
      // The check is strictly greater than. With maxUsageCount 5, a count of 5 still reaches
      // ad.resume(), while 6 calls ad.destroy() and returns.
      if (count > max) {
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
      // On a new day usageCount restarts at 0 and is saved with lastDate before ad.resume()
      // runs.
      this.usageCount = 0;
      this.lastDate = currentDate;
      if (this.usageStore != null) {
        this.usageStore.setClickCount(this.usageCount);
      }

      if (this.usageStore != null) {
        this.usageStore.setDate(this.lastDate);
      }

      ad = this.adView;
      if (ad == null) {
        return;
      }

      if (ad == null) {
        return;
      }
    }

    // Reached with a non-null ad either on the same day within the limit or on a new day after the
    // reset.
    ad.resume();
  }

  @Override
  public void onPause() {
    super.onPause();
    if (adView != null) {
      if (adView != null) {
        adView.pause();
      }
    }
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      if (adView != null) {
        adView.destroy();
      }
    }
    // Closes the database helper after the ad is released.
    if (dbHelper != null) {
      dbHelper.close();
    }
    super.onDestroy();
  }

  /**
   * Rebuilds all six lists and a new adapter from the table. It is called from onCreate and after
   * a delete-all.
   */
  public final void loadBookmarks() {
    try {
      // Keeps the IOException handler valid for the compiler
      if (false) {
        throw (IOException) null;
      }

      SQLiteDatabase db = this.database;
      // "WHERE 1" matches every row, and ordering by _id descending puts the newest bookmarks
      // first.
      this.cursor = db == null ? null : db.rawQuery("SELECT * FROM bookmark WHERE 1 ORDER BY _id DESC", null);
      ActionBar bar = this.actionBar;
      if (bar != null) {
        // Shows the row count in the title, for example "Bookmarks (3)".
        bar.setTitle("Bookmarks (" + (this.cursor == null ? null : this.cursor.getCount()) + ')');
      }
      // Fresh lists replace the old ones, and the new adapter below is built from them.
      this.ids = new ArrayList<>();
      this.titles = new ArrayList<>();
      this.timestamps = new ArrayList<>();
      this.resultTypes = new ArrayList<>();
      this.resultTexts = new ArrayList<>();
      this.notes = new ArrayList<>();

      while (true) {
        // Steps through the rows until moveToNext returns false.
        Boolean hasNext = this.cursor == null ? null : this.cursor.moveToNext();
        Intrinsics.checkNotNull(hasNext);
        if (!hasNext) {
          break;
        }

        String title = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("title"));
        Intrinsics.checkNotNull(title);
        String resultText = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("result_text"));
        Intrinsics.checkNotNull(resultText);
        // Values starting with this prefix are stored Base64-encoded
        if (title.indexOf("_encodeX2|_") == 0) {
          String stripped = title.replace("_encodeX2|_", "");
          title = this.decodeText(stripped);
        }

        if (resultText.indexOf("_encodeX2|_") == 0) {
          String stripped = resultText.replace("_encodeX2|_", "");
          resultText = this.decodeText(stripped);
        }

        // Each row adds one entry to every list: id, title, timestamp, result type, note and
        // decoded text.
        List<String> target = this.ids;
        String value = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("_id"));
        Intrinsics.checkNotNull(value);
        target.add(value);
        this.titles.add(title);
        target = this.timestamps;
        value = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("waktu"));
        Intrinsics.checkNotNull(value);
        target.add(value);
        target = this.resultTypes;
        value = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("result_type"));
        Intrinsics.checkNotNull(value);
        target.add(value);
        target = this.notes;
        value = this.cursor == null ? null : this.cursor.getString(this.cursor.getColumnIndex("catatan"));
        Intrinsics.checkNotNull(value);
        target.add(value);
        this.resultTexts.add(resultText);
      }

      // The adapter receives five of the lists but not ids, so a position it reports maps to ids
      // by the same index.
      this.adapter = new BookmarkAdapter(this, this.titles, this.timestamps, this.resultTypes, this.resultTexts, this.notes);
      RecyclerView list = this.bookmarkList;
      if (list == null) {
        return;
      }

      list.setAdapter(this.adapter);
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      // Runs even after the early return when bookmarkList is null, so the cursor is always
      // closed.
      Cursor openCursor = this.cursor;
      Intrinsics.checkNotNull(openCursor);
      openCursor.close();
    }

  }

  /**
   * Decodes Base64 with default flags and reads the bytes as UTF-8; malformed Base64 makes
   * Base64.decode throw IllegalArgumentException.
   */
  public final String decodeText(String isi) {
    byte[] decoded = Base64.decode(isi, 0);
    Charset charset = Charset.forName("UTF-8");
    return new String(decoded, charset);
  }

  public Bookmark() {
    // Starts every list empty, so size checks are valid before loadBookmarks first runs.
    this.ids = new ArrayList<>();
    this.timestamps = new ArrayList<>();
    this.resultTypes = new ArrayList<>();
    this.resultTexts = new ArrayList<>();
    this.titles = new ArrayList<>();
    this.notes = new ArrayList<>();
    // This is the per-day limit checked in onResume: a usageCount of 6 or more skips ad.resume().
    this.maxUsageCount = 5;
    this.lastDate = "";
    this.dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    new DecimalFormat("#,###,###");
    new LinkedHashMap<>();
  }
}
