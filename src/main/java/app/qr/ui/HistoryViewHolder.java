package app.qr.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView numberText;
    public final ImageView iconView;
    public final TextView typeText;
    public final TextView titleText;
    public final TextView dateText;
    public final TextView noteText;

    public final View rootView;

    /**
     * Finds all six child views once per row; a missing id gives null, and a view of another type
     * throws ClassCastException.
     */
    public HistoryViewHolder(View view) {
        super(view);
        rootView = view;
        // view and rootView are the same object here.
        numberText = (TextView) view.findViewById(ViewIds.tv_nomor);
        iconView = (ImageView) rootView.findViewById(ViewIds.iv_icon);
        typeText = (TextView) rootView.findViewById(ViewIds.tv_type);
        titleText = (TextView) rootView.findViewById(ViewIds.tv_title);
        dateText = (TextView) rootView.findViewById(ViewIds.tv_tanggal);
        noteText = (TextView) rootView.findViewById(ViewIds.tv_catatan);
    }
}
