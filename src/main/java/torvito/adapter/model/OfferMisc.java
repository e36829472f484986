/*
 * Binds the invite, watch and spin actions of an offer row and runs a countdown to the next
 * allowed spin. The Handler, the countdown runnable and the preferences helper are static and
 * shared by every instance, so only the most recently bound row counts down. resetSpin stops that
 * countdown and restores the is_spin_valid flag. The arithmetic treats last_spin_time and
 * Utils.currentTimestamp as seconds, and a new spin opens one day after the last one.
 */
package torvito.adapter.model;

import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import torvito.backend.model.ProfileResponse;
import torvito.core.App;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moolocker.R;

import java.util.Locale;

public class OfferMisc {

  /**
   * Static, but every constructor call replaces it. resetSpin does nothing until at least one
   * instance has set it.
   */
  private static SharedPreferencesUtil preferences = null;

  private static Handler handler = null;
  /**
   * The one pending countdown. Before posting a new runnable, bind removes the previous one from
   * the old handler, so only the newest runnable is left posted.
   */
  private static OfferMisc.UpdateTimerThread timerThread;

  private ProfileResponse profile;

  public OfferMisc(ProfileResponse profile) {
    this.profile = profile;
    this.preferences = new SharedPreferencesUtil(App.getInstance());
  }

  public void bind(OfferMisc.ViewHolder holder, int position) {
    //
    // invite
    //

    if (holder.invite != null) {
      holder.invite.setTag(position);
    }

    //
    // invite_label
    //

    if (holder.inviteLabel != null) {
      if (hasInviteUrl()) {
        // hasInviteUrl being true also means profile and profile.profile are non-null before
        // invite_coin is read.
        holder.inviteLabel.setText(String.format(ResourcesUtil.getString(R.string.earn_title_invite_coin), profile.profile.invite_coin));
      } else {
        holder.inviteLabel.setText(R.string.earn_title_invite);
      }
    }

    //
    // watch
    //

    if (holder.watch != null) {
      holder.watch.setTag(position);
    }

    //
    // spin
    //

    if (holder.spin != null) {
      holder.spin.setTag(position);

      // start spin countdown
      if (profile != null && profile.profile != null && profile.profile.last_spin_time != null) {
        // remaining seconds
        long diffSeconds = getRemainingSpinMillis() / 1000;

        // Counts down only when the next spin is at most one day away and is_spin_valid is still
        // true (it defaults to true). Otherwise the plain spin title is shown. A last spin 3,600 s
        // ago leaves 82,800 s, so the timer starts.
        if (!(diffSeconds > 24 * 60 * 60 || !preferences.getBoolean("is_spin_valid", true))) {
          if (handler != null) {
            handler.removeCallbacks(timerThread);
          }
          handler = new Handler();
          timerThread = new UpdateTimerThread(holder);
          // A zero delay runs the first update on the next pass of the current thread's looper
          // rather than inside bind.
          handler.postDelayed(timerThread, 0);
        } else {
          holder.spinText.setText(R.string.earn_title_spin);
        }
      }
    }
  }

  public boolean hasInviteUrl() {
    return profile != null &&
        profile.profile != null &&
        profile.profile.invite_url != null &&
        !profile.profile.invite_url.isEmpty();
  }

  private long getRemainingSpinMillis() {
    // Seconds left until one day after last_spin_time, converted to milliseconds. The value goes
    // negative once the day has passed, and parseInt throws if last_spin_time is not numeric.
    return ((Integer.parseInt(profile.profile.last_spin_time) + (60 * 60 * 24)) - Utils.currentTimestamp()) * 1000L;
  }

  public String getInviteCode() {
    return profile.profile.invite_code;
  }

  public String getInviteUrl() {
    return profile.profile.invite_url;
  }

  public String getInvitedCoin() {
    return profile.profile.invited_coin;
  }

  /**
   * Spin countdown runnable.
   */
  private class UpdateTimerThread implements Runnable {
    private OfferMisc.ViewHolder holder;

    private UpdateTimerThread(OfferMisc.ViewHolder holder) {
      this.holder = holder;
    }

    @Override
    public void run() {
      // The flag turns false on the first tick, even when no time is left. Later binds then skip
      // the countdown and show the plain title until resetSpin sets it back.
      preferences.putBoolean("is_spin_valid", false);

      long millis = getRemainingSpinMillis();

      if (millis > 0) {
        if (holder.spinText != null) {
          // With 5,400,000 ms left the display is 01:30. Seconds are dropped, and hours wrap at
          // 24.
          int minutes = (int) ((millis / (1000 * 60)) % 60);
          int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

          String currentCountdown = String.format(Locale.US, "%02d:%02d", hours, minutes);
          holder.spinText.setText(String.format(ResourcesUtil.getString(R.string.earn_title_spin_countdown), currentCountdown));
        }

        // Reposts itself every minute while time remains. Once millis reaches 0 or below, the
        // chain ends and the label keeps its last text.
        handler.postDelayed(this, 60000);
      }
    }
  }

  /**
   * When the flag is false, this cancels the pending countdown and marks the spin valid again. It
   * does nothing if no instance has created the preferences helper.
   */
  public static void resetSpin() {
    if (preferences != null) {
      boolean isValidSpin = preferences.getBoolean("is_spin_valid", true);

      if (!isValidSpin) {
        // stop UpdateTimerThread
        if (handler != null) {
          handler.removeCallbacks(timerThread);
        }

        preferences.putBoolean("is_spin_valid", true);
      }
    }
  }

  public static class ViewHolder {
    public LinearLayout invite;
    public TextView inviteLabel;
    public LinearLayout watch;
    public LinearLayout spin;
    public TextView spinText;

    public ViewHolder(View view) {
      invite = (LinearLayout) view.findViewById(R.id.invite);
      inviteLabel = (TextView) view.findViewById(R.id.invite_label);
      watch = (LinearLayout) view.findViewById(R.id.watch);
      spin = (LinearLayout) view.findViewById(R.id.spin);
      spinText = (TextView) view.findViewById(R.id.spin_text);
    }
  }
}
