package torvito.adapter.model;

import android.view.View;

import com.moolocker.R;

/**
 * "More" tile at the end of a strip. Its type is the list OfferActivity opens on a tap.
 */
public class OfferMore {

  private int type;

  public OfferMore(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void bind(ViewHolder holder, int position) {
    if (holder.tap != null) {
      // The position tag lets the tap handler find this item.
      holder.tap.setTag(position);
    }
  }

  public static class ViewHolder {
    public View tap;

    public ViewHolder(View view) {
      tap = view.findViewById(R.id.tap);
    }
  }
}
