/*
 * Renders one pending Ad as a task card in a history list. The constructor settles a status code
 * from the optional SyncTable and forces it to 5 for retention ads. bind first hides every task
 * row and the coin wrap and puts the launch button back to enabled with its default text. It then
 * shows rows and rewrites labels according to that status. The open and help buttons both get the
 * position as their tag, and bind skips any view the layout lacks.
 */
package torvito.adapter.model;

import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import torvito.backend.model.Ad;
import torvito.core.App;
import torvito.database.SyncTable;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moolocker.R;

public class HistoryPendingApp {

  private Ad ad;

  /**
   * Status code that drives the switch in bind. It stays 0 when there is no SyncTable, which takes
   * the default branch and leaves every task row hidden.
   */
  private int status;

  private boolean fullWidth;

  public HistoryPendingApp(Ad ad, SyncTable priority, boolean fullWidth) {
    this.ad = ad;

    if (priority != null) {
      status = priority.getStatus();
    }

    // precedence: retention > sync
    if (this.ad.retention && status != 5) {
      status = 5;
    }

    this.fullWidth = fullWidth;
  }

  public Ad getAd() {
    return ad;
  }

  public void bind(HistoryPendingApp.ViewHolder holder, int position) {
    //
    // card
    //

    if (holder.container != null) {
      // width of card: match parent when full width, else 270 dp
      holder.container.getLayoutParams().width = (fullWidth) ? LinearLayout.LayoutParams.MATCH_PARENT : Utils.dpToPx(270);
    }

    //
    // icon
    //

    if (holder.icon != null) {
      App.getPicasso().load(ad.icon).into(holder.icon);
    }

    //
    // name
    //

    if (holder.name != null) {
      holder.name.setText(ad.title);
    }

    //
    // subtitle
    //

    if (holder.subtitle != null) {
      holder.subtitle.setText(String.format("%s %s", ad.coin, ResourcesUtil.getString(R.string.coin)));
    }

    //
    // table
    //

    if (holder.table != null) {
      // A full-width card lets the task table wrap its content, while a narrow card pins it to 88
      // dp.
      holder.table.getLayoutParams().height = (fullWidth) ? TableLayout.LayoutParams.WRAP_CONTENT : Utils.dpToPx(88);
    }

    //
    // task_0
    //

    if (holder.task0 != null) {
      // Every task row is hidden first because RecyclerView reuses holders. The switch below then
      // shows only the rows the current status needs.
      holder.task0.setVisibility(View.GONE);
    }

    //
    // task_1
    //

    if (holder.task1 != null) {
      holder.task1.setVisibility(View.GONE);
    }

    //
    // task_2
    //

    if (holder.task2 != null) {
      holder.task2.setVisibility(View.GONE);
    }

    //
    // task_3
    //

    if (holder.task3 != null) {
      holder.task3.setVisibility(View.GONE);
    }

    //
    // open
    //

    if (holder.open != null) {
      // Enabled state and text are reset before the switch because the retention branch may
      // disable the button or replace its text.
      holder.open.setEnabled(true);
      holder.open.setText(R.string.profile_launch);
      holder.open.setTag(position);
    }

    //
    // task_1_coin
    //

    if (holder.task1Coin != null) {
      holder.task1Coin.setText(String.valueOf(ad.coins));
    }

    //
    // task_1_coin_wrap
    //

    if (holder.task1CoinWrap != null) {
      holder.task1CoinWrap.setVisibility(View.GONE);
    }

    // Statuses 1, 2 and 4 show only task 1, in plain black text. Status 5 splits into a retention
    // case, an unqualified case and a plain case. Any other status leaves every row hidden.
    switch (status) {
      case 1:
      case 2:
      case 4: {
        if (holder.task1 != null) {
          holder.task1.setVisibility(View.VISIBLE);
        }

        if (holder.task1Label != null) {
          holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.text_black));

          // remove strikethrough
          if ((holder.task1Label.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0) {
            holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
          }
        }

        break;
      }

      case 5: {
        // For retention, the install step shows as done, with primary color, strikethrough and its
        // coin visible, and task 2 asks the user to open the app for day_total days.
        if (ad.retention) {
          if (holder.subtitle != null) {
            holder.subtitle.setText(R.string.verified);
          }

          if (holder.task1 != null) {
            holder.task1.setVisibility(View.VISIBLE);
          }

          if (holder.task2 != null) {
            holder.task2.setVisibility(View.VISIBLE);
          }

          if (holder.task1Label != null) {
            holder.task1Label.setTextColor(ResourcesUtil.getColor(R.color.primary));

            // add strikethrough
            holder.task1Label.setPaintFlags(holder.task1Label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
          }

          if (holder.task1CoinWrap != null) {
            holder.task1CoinWrap.setVisibility(View.VISIBLE);
          }

          if (holder.task2Label != null) {
            holder.task2Label.setText(String.format(ResourcesUtil.getString(R.string.open_app_for_days), ad.day_total));
          }

          if (holder.task2Coin != null) {
            holder.task2Coin.setText(String.valueOf(ad.retention_coin));
          }

          if (holder.open != null) {
            // The button shows days done out of day_total: day_total 7 and day_left 3 gives 4 of
            // 7. It is clickable only while retention_active is true.
            holder.open.setText(String.format(ResourcesUtil.getString(R.string.open_days), ad.day_total - ad.day_left, ad.day_total));
            holder.open.setEnabled(ad.retention_active);
          }

          break;
        } else {
          // An unqualified ad that is not a retention ad shows task 3 and leaves the switch before
          // task 0 can be shown.
          if (isUnqualified()) {
            if (holder.subtitle != null) {
              holder.subtitle.setText(R.string.unqualified);
            }

            if (holder.task3 != null) {
              holder.task3.setVisibility(View.VISIBLE);
            }

            if (holder.task3Label != null) {
              String spinName = ResourcesUtil.getString(R.string.spin_wheel);
              // The label names the slot game when spin_url contains "slots", and the wheel
              // otherwise, including when spin_url is null.
              if (ad.spin_url != null && ad.spin_url.contains("slots")) {
                spinName = ResourcesUtil.getString(R.string.spin_slot);
              }

              holder.task3Label.setText(String.format(ResourcesUtil.getString(R.string.spin_wheel_bonus), spinName));
            }

            if (holder.open != null) {
              holder.open.setText(R.string.spin);
            }

            break;
          }
        }

        // Reached only for a status-5 ad that is neither a retention ad nor unqualified.
        if (holder.task0 != null) {
          holder.task0.setVisibility(View.VISIBLE);
        }

        break;
      }

      default: {
        break;
      }
    }

    //
    // help
    //

    if (holder.help != null) {
      holder.help.setTag(position);
    }
  }


  /**
   * Check if ad is unqualified.
   *
   * @return boolean
   */
  public boolean isUnqualified() {
    return ad.unqualified;
  }

  /**
   * Looks up every card view once by id. A missing id leaves its field null, and bind checks for
   * that before each use.
   */
  public static class ViewHolder {
    public RelativeLayout container;
    public CardView card;
    public ImageView icon;
    public TextView name;
    public TextView subtitle;
    public TableLayout table;
    public TableRow task0;
    public TableRow task1;
    public TextView task1Label;
    public TextView task1Coin;
    public LinearLayout task1CoinWrap;
    public TableRow task2;
    public TextView task2Label;
    public TextView task2Coin;
    public TableRow task3;
    public TextView task3Label;
    public Button open;
    public Button help;

    public ViewHolder(View view) {
      container = (RelativeLayout) view.findViewById(R.id.container);
      card = (CardView) view.findViewById(R.id.card);
      icon = (ImageView) view.findViewById(R.id.icon);
      name = (TextView) view.findViewById(R.id.name);
      subtitle = (TextView) view.findViewById(R.id.subtitle);
      table = (TableLayout) view.findViewById(R.id.table);
      task0 = (TableRow) view.findViewById(R.id.task_0);
      task1 = (TableRow) view.findViewById(R.id.task_1);
      task1Label = (TextView) view.findViewById(R.id.task_1_label);
      task1Coin = (TextView) view.findViewById(R.id.task_1_coin);
      task1CoinWrap = (LinearLayout) view.findViewById(R.id.task_1_coin_wrap);
      task2 = (TableRow) view.findViewById(R.id.task_2);
      task2Label = (TextView) view.findViewById(R.id.task_2_label);
      task2Coin = (TextView) view.findViewById(R.id.task_2_coin);
      task3 = (TableRow) view.findViewById(R.id.task_3);
      task3Label = (TextView) view.findViewById(R.id.task_3_label);
      open = (Button) view.findViewById(R.id.open);
      help = (Button) view.findViewById(R.id.help);
    }
  }
}
