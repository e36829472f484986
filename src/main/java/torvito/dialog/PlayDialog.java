/*
 * Shows a one-button alert with the member's coin or gem balance. The page argument picks which
 * one, and the balance is read from the cached profile when the dialog is created.
 */
package torvito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import torvito.backend.ProfileBackend;
import torvito.backend.model.ProfileResponse;

import com.moolocker.R;

/**
 * The shop of the play screen's current page: coins on page 0, gems on page 1, with the balance
 * of the cached profile.
 */
public class PlayDialog extends AppCompatDialogFragment {

    public static PlayDialog newInstance(Bundle args) {
        PlayDialog fragment = new PlayDialog();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only page 1 means gems; a missing page, 0 or any other value shows coins.
        boolean gems = getArguments().getInt("page", 0) == 1;

        // With no cached profile or no value the balance stays empty, so the message starts with a
        // space before the unit word.
        String balance = "";
        ProfileResponse cached = ProfileBackend.getCachedProfile();
        if (cached != null && cached.profile != null) {
            String value = gems ? cached.profile.gem : cached.profile.coin;
            if (value != null) {
                balance = value;
            }
        }

        // The balance string is shown as stored, e.g. 120 then the coin word, with no number
        // formatting.
        return new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setIcon(gems ? R.drawable.ic_shop_gem : R.drawable.ic_shop_coin)
                .setTitle(R.string.topup_title)
                .setMessage(balance + " " + getString(gems ? R.string.gem : R.string.coin))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
