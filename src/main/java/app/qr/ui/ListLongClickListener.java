/*
 * Turns a long press on one list row into a call to BookmarkAdapter.onItemLongClick, passing the
 * adapter and the row position fixed at construction, then reports the press as consumed.
 */
package app.qr.ui;

import android.view.View;

public final class ListLongClickListener implements View.OnLongClickListener {
   public final BookmarkAdapter owner;
   public final int position;

   public ListLongClickListener(BookmarkAdapter owner, int position) {
      this.owner = owner;
      this.position = position;
   }

   @Override
   public final boolean onLongClick(View view) {
      BookmarkAdapter.onItemLongClick(this.owner, this.position, view);
      return true;
   }
}
