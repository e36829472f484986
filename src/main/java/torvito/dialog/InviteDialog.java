/*
 * Builds an alert dialog from the invite layout, filled from the fragment arguments code, url and
 * coin. A tap on its share button sends the invite through the system chooser. onCreateDialog
 * keeps code and url in fields because onClick needs them later to build the share text.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import torvito.util.ResourcesUtil;

import com.moolocker.R;

/**
 * Shows the member's invite code, link and reward ("code", "url", "coin" arguments) and shares
 * the invite through the system share sheet.
 */
public class InviteDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private String code;
    private String url;

    public static InviteDialog newInstance(Bundle args) {
        InviteDialog fragment = new InviteDialog();
        // A null bundle becomes an empty one, so getArguments in onCreateDialog is never null;
        // missing keys then show as empty text, or as the word null inside the coin line.
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        code = args.getString("code");
        url = args.getString("url");

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_invite, null);
        ((TextView) rootView.findViewById(R.id.invite_code)).setText(code);
        ((TextView) rootView.findViewById(R.id.invite_url)).setText(url);
        ((TextView) rootView.findViewById(R.id.invite_coin)).setText(
                String.format(ResourcesUtil.getString(R.string.earn_title_invite_coin), args.getString("coin")));
        // The fragment itself is the listener; onClick checks the id, so only the share view acts.
        rootView.findViewById(R.id.share).setOnClickListener(this);

        return new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialog))
                .setTitle(R.string.earn_title_invite)
                .setView(rootView)
                .create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            // The share_message format is filled with the code first and the url second.
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message, code, url));
            // The chooser is shown every time, with the dialog's title, instead of going straight
            // to a default app.
            startActivity(Intent.createChooser(intent, getString(R.string.earn_title_invite)));
        }
    }
}
