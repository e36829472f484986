/*
 * Renders a section header whose title and optional action depend on an integer type code. bind
 * first hides the more label and clears the tap tag. A switch then picks the title string. For
 * types 1, 2, 4 and 5 with showAction set, it also shows more and tags tap with the position.
 * Types 3, 6, 7 and 8 set only a title, and any other code leaves name unchanged.
 */
package torvito.adapter.model;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moolocker.R;

public class OfferHeader {

  /**
   * Section code matched in the switch in bind. getType exposes it so callers can tell header
   * kinds apart.
   */
  private int type;

  private boolean showAction;

  public OfferHeader(int type) {
    this(type, false);
  }

  public OfferHeader(int type, boolean showAction) {
    this.type = type;
    this.showAction = showAction;
  }

  public int getType() {
    return type;
  }

  public void bind(OfferHeader.ViewHolder holder, int position) {
    if (holder.more != null) {
      // Reset first because holders are reused, so a header without an action must not keep a
      // visible more label from an earlier bind. INVISIBLE keeps the label's space in the layout.
      holder.more.setVisibility(View.INVISIBLE);
    }

    if (holder.tap != null) {
      // A null tag means the header has no action. Only the branches with showAction set the tag
      // back to the position.
      holder.tap.setTag(null);
    }

    switch (type) {
      case 4: {
        if (holder.name != null) {
          holder.name.setText(R.string.earn_title_install);
        }

        if (showAction) {
          if (holder.more != null) {
            holder.more.setVisibility(View.VISIBLE);
          }

          if (holder.tap != null) {
            holder.tap.setTag(position);
          }
        }

        break;
      }

      case 5: {
        if (holder.name != null) {
          holder.name.setText(R.string.earn_title_cashback);
        }

        if (showAction) {
          if (holder.more != null) {
            holder.more.setVisibility(View.VISIBLE);
          }

          if (holder.tap != null) {
            holder.tap.setTag(position);
          }
        }

        break;
      }

      case 7: {
        if (holder.name != null) {
          holder.name.setText(R.string.earn_title_partner);
        }

        break;
      }

      case 6: {
        if (holder.name != null) {
          holder.name.setText(R.string.earn_title_more);
        }

        break;
      }

      case 8: {
        if (holder.name != null) {
          holder.name.setText(R.string.fb_sponsored);
        }

        break;
      }

      case 1:
      case 2: {
        if (holder.name != null) {
          // Type 1 titles pending apps and type 2 titles pending referrals.
          holder.name.setText((type == 1) ? R.string.pending_app : R.string.pending_referral);
        }

        if (showAction) {
          if (holder.more != null) {
            holder.more.setVisibility(View.VISIBLE);
          }

          if (holder.tap != null) {
            holder.tap.setTag(position);
          }
        }

        break;
      }

      case 3: {
        if (holder.name != null) {
          holder.name.setText(R.string.completed_tab_title);
        }

        break;
      }
    }
  }

  public static class ViewHolder {
    public LinearLayout tap;
    public TextView name;
    public AppCompatTextView more;

    public ViewHolder(View view) {
      tap = (LinearLayout) view.findViewById(R.id.tap);
      name = (TextView) view.findViewById(R.id.name);
      more = (AppCompatTextView) view.findViewById(R.id.more);
    }
  }
}
