/*
 * Binds the Bookmark screen's saved scans into a RecyclerView, one row per index across five
 * parallel lists of titles, times, types, texts and notes. Each row shows a descending number, the
 * time, title, type, an optional note and an icon chosen from the start of the text. A tap opens
 * ResultScan with the row's text, format and note, flagged as a bookmarked history entry.
 * onItemLongClick builds a Share/Delete dialog whose choice goes, with the row position, to
 * Bookmark.showItemOptions.
 */
package app.qr.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.common.support.outline.OutlinedCalls;

import java.util.List;

import studio.telvotor.qrdanbarcodescanner.Bookmark;
import studio.telvotor.qrdanbarcodescanner.R;
import studio.telvotor.qrdanbarcodescanner.ResultScan;

public final class BookmarkAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
    public Bookmark context;

    /**
     * All five lists share one index and are kept by reference from the constructor. getItemCount
     * uses titles alone, so a shorter list makes binding or a tap at a high position throw
     * IndexOutOfBoundsException.
     */
    public final List<String> notes;

    public final List<String> texts;

    public final List<String> times;

    public final List<String> titles;

    public final List<String> types;

    public BookmarkAdapter(Bookmark context, List<String> arr_title, List<String> arr_waktu, List<String> arr_type, List<String> arr_text, List<String> arr_catatan) {
        this.context = context;
        this.titles = arr_title;
        this.times = arr_waktu;
        this.types = arr_type;
        this.texts = arr_text;
        this.notes = arr_catatan;
    }

    /**
     * Takes the adapter and row position explicitly and returns true, the value a long-click
     * handler uses to report the press as handled.
     */
    public static final boolean onItemLongClick(BookmarkAdapter adapter, int position, View view) {
        Bookmark bookmark = adapter.context;
        // Throwing null raises a NullPointerException, so a null context fails before any dialog
        // is built.
        if (bookmark == null)
            throw null;
        String[] options = new String[2];
        options[0] = "Share";
        options[1] = "Delete";
        AlertDialog.Builder builder = new AlertDialog.Builder(bookmark);
        builder.setTitle("Options");
        // The chosen index (0 Share, 1 Delete) and the row position are handed to
        // Bookmark.showItemOptions.
        builder.setItems(options, (dialog, which) -> Bookmark.showItemOptions(bookmark, position, dialog, which));
        builder.show();
        return true;
    }

    public static final void onItemClick(BookmarkAdapter adapter, int position, View view) {
        // A one-byte array holding 0 fills the imgstr extra, since these rows carry no image of
        // their own.
        byte[] imageBytes = new byte[1];
        imageBytes[0] = 0;
        Intent intent = new Intent(adapter.context, ResultScan.class);
        intent.putExtra("textresult", adapter.texts.get(position));
        intent.putExtra("fromat", adapter.types.get(position));
        // history and bookmark are both "1" here, and catatan carries the row's note;
        // HistoryAdapter sends bookmark "0" and an empty note.
        intent.putExtra("history", "1");
        intent.putExtra("bookmark", "1");
        intent.putExtra("catatan", adapter.notes.get(position));
        intent.putExtra("imgstr", imageBytes);
        adapter.context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return this.titles.size();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        // position is fixed when the row is bound, so taps use the index from the last bind.
        holder.rootView.setOnClickListener(view -> onItemClick(this, position, view));
        holder.rootView.setOnLongClickListener(new ListLongClickListener(this, position));
        ImageView imageView = holder.iconView;
        // Numbering counts down: with 5 entries, position 0 shows 5 and position 4 shows 1.
        holder.numberText.setText(String.valueOf(this.times.size() - position));
        holder.dateText.setText(this.times.get(position));
        holder.titleText.setText(this.titles.get(position));
        holder.typeText.setText(this.types.get(position));
        // An empty note hides the note line with visibility 8 (GONE); a non-empty one shows "note:
        // " plus the note with 0 (VISIBLE).
        if (this.notes.get(position).length() > 0) {
            String str2;
            if (this.notes.get(position).length() > 0) {
                str2 = "note: ";
            } else {
                str2 = "";
            }
            holder.noteText.setText(str2 + this.notes.get(position));
            holder.noteText.setVisibility(0);
        } else {
            holder.noteText.setVisibility(8);
        }
        // Pick the row icon from the prefix of the scanned text.
        int httpIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "http://", 0, false, 6);
        int httpsIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "https://", 0, false, 6);
        int mecardIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "mecard", 0, false, 6);
        int vcardIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "begin:vcard", 0, false, 6);
        int telIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "tel:", 0, false, 6);
        int matmsgIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "matmsg:", 0, false, 6);
        int smstoIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "smsto:", 0, false, 6);
        int wifiIndex = OutlinedCalls.lowerCaseIndexOf(this.texts.get(position), "this as java.lang.String).toLowerCase()", "wifi:", 0, false, 6);
        int icon;
        // Branches are tried in priority order (web, then "mecard"/"begin:vcard", then
        // "matmsg:"/"smsto:", then "tel:", then "wifi:") with the search icon as fallback. Only a
        // result of 0 selects a branch, so a text starting with "tel:" gets the phone icon only
        // when none of the earlier checks returned 0.
        if (httpIndex != 0 && httpsIndex != 0) {
            if (mecardIndex != 0 && vcardIndex != 0) {
                if (matmsgIndex != 0 && smstoIndex != 0) {
                    if (telIndex == 0) {
                        icon = R.drawable.ic_phone_black_24dp;
                    } else if (wifiIndex == 0) {
                        icon = R.drawable.ic_wifi_black_24dp;
                    } else {
                        icon = R.drawable.ic_search_black_24dp;
                    }
                } else {
                    icon = R.drawable.ic_mail_black_24dp;
                }
            } else {
                icon = R.drawable.ic_contact_phone_black_24dp;
            }
        } else {
            icon = R.drawable.ic_public_black_24dp;
        }
        imageView.setImageResource(icon);
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to its parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.isi_lv_bookmark, parent, false);
        return new HistoryViewHolder(view);
    }
}
