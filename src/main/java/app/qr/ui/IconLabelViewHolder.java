package app.qr.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Looks up icon and label once per row view, so binding does not search the view tree again.
 */
public final class IconLabelViewHolder extends RecyclerView.ViewHolder {
    public final TextView label;
    public final View rootView;
    public final ImageView icon;

    public IconLabelViewHolder(View view) {
        super(view);
        View rootView = view;
        this.rootView = rootView;
        this.icon = (ImageView) rootView.findViewById(ViewIds.iv_icon);
        this.label = (TextView) rootView.findViewById(ViewIds.tv_label);
    }
}
