/*
 * Renders one pending Referrer as a card sized to full width or to 270 dp. It writes the
 * referrer's name and coin count and tags the help button with the position. The task label shows
 * the coins the invited account can earn, taken from a chain of fallbacks.
 */
package torvito.adapter.model;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.backend.model.Referrer;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

public class HistoryPendingReferrer {

  private Referrer referrer;
  /**
   * May be null. It is read only to supply default_referrer_coin when the referrer has no
   * bonus_coins.
   */
  private ProfileResponse profile;

  private boolean fullWidth;

  public HistoryPendingReferrer(Referrer referrer, ProfileResponse profile, boolean fullWidth) {
    this.referrer = referrer;

    this.profile = profile;

    this.fullWidth = fullWidth;
  }

  public void bind(HistoryPendingReferrer.ViewHolder holder, int position) {
    //
    // card
    //

    if (holder.container != null) {
      // width of card: match parent when full width, else 270 dp
      holder.container.getLayoutParams().width = (fullWidth) ? LinearLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(270);
    }

    //
    // name
    //

    if (holder.name != null) {
      holder.name.setText(referrer.r_name);
    }

    //
    // task_1_label
    //

    if (holder.task1Label != null) {
      // bonus coins
      int coin = referrer.bonus_coins;

      // no bonus_coins
      if (coin == 0) {
        // attempt to get coin value from profile
        if (profile != null && profile.profile != null && profile.profile.default_referrer_coin != null) {
          // The order of fallbacks is bonus_coins, then the profile's default_referrer_coin if it
          // parses as an integer, then 50. Unparsable text is ignored, and a parsed 0 also falls
          // through. With bonus 0, a default of "abc" gives 50 and a default of "30" gives 30.
          try {
            coin = Integer.valueOf(profile.profile.default_referrer_coin);
          } catch (NumberFormatException e) {
          }
        }

        // final fallback
        if (coin == 0) coin = 50;
      }

      holder.task1Label.setText(String.format(ResourcesUtil.getString(R.string.earn_coin_in_new_account), coin));
    }

    //
    // task_1_coin
    //

    if (holder.task1Coin != null) {
      // Shows the referrer's own coins field, separate from the figure in the label above.
      holder.task1Coin.setText(String.valueOf(referrer.coins));
    }

    //
    // help
    //

    if (holder.help != null) {
      holder.help.setTag(position);
    }
  }

  public static class ViewHolder {
    public RelativeLayout container;
    public CardView card;
    public TextView name;
    public TextView task1Label;
    public TextView task1Coin;
    public Button help;

    public ViewHolder(View view) {
      container = (RelativeLayout) view.findViewById(R.id.container);
      card = (CardView) view.findViewById(R.id.card);
      name = (TextView) view.findViewById(R.id.name);
      task1Label = (TextView) view.findViewById(R.id.task_1_label);
      task1Coin = (TextView) view.findViewById(R.id.task_1_coin);
      help = (Button) view.findViewById(R.id.help);
    }
  }
}
