/*
 * Row model for a loading or message row: bind shows exactly one of the progress indicator and the
 * message text, and skips either view when the layout lacks it.
 */
package torvito.adapter.model;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moolocker.R;

/**
 * Loading row. The default one shows the progress indicator; one with a message shows the message
 * instead.
 */
public class OfferLoading {

  private String message;

  public OfferLoading() {
    // No message means the progress indicator is shown.
    this(null);
  }

  public OfferLoading(String message) {
    this.message = message;
  }

  public void bind(ViewHolder holder, int position) {
    if (holder.loadingIndicator != null) {
      holder.loadingIndicator.setVisibility(message == null ? View.VISIBLE : View.GONE);
    }

    if (holder.message != null) {
      // With a null message the text is cleared too, so a reused holder shows no earlier message.
      holder.message.setText(message);
      holder.message.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }
  }

  public static class ViewHolder {
    public ProgressBar loadingIndicator;
    public TextView message;

    public ViewHolder(View view) {
      loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
      message = (TextView) view.findViewById(R.id.message);
    }
  }
}
