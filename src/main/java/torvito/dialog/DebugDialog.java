/*
 * Debug dialog that shows the package name, app version and tracker ids, and lets each switch flip
 * one static boolean flag on Config. onCreateDialog inflates the layout and finds the views.
 * onStart fills in the text, copies each Config flag into its switch and only then attaches the
 * listener. onStop detaches the listeners again. onCheckedChanged writes a change straight to
 * Config as soon as a switch is toggled, so nothing is held back for the OK button and this class
 * does not save anything.
 */
package torvito.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import torvito.core.Config;
import torvito.util.Utils;

import com.moolocker.R;

public class DebugDialog extends AppCompatDialogFragment implements CompoundButton.OnCheckedChangeListener {

    private TextView versionText;
    private SwitchCompat torvitoSwitch;
    private SwitchCompat facebookSwitch;
    private SwitchCompat videoSwitch;
    private SwitchCompat mopubSwitch;
    private SwitchCompat updateSwitch;
    private SwitchCompat upgradeSwitch;
    private SwitchCompat forceSwitch;
    private SwitchCompat inStoreSwitch;
    private SwitchCompat retentionSwitch;

    /**
     * A null args is replaced with an empty Bundle, so this fragment always has a non-null
     * arguments Bundle.
     */
    public static DebugDialog newInstance(Bundle args) {
        DebugDialog fragment = new DebugDialog();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The view is inflated with no parent because the AlertDialog hosts it. These fields must
        // be set here, before onStart reads and writes them.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_debug, null);
        versionText = (TextView) rootView.findViewById(R.id.version);
        torvitoSwitch = (SwitchCompat) rootView.findViewById(R.id.torvito_switch);
        facebookSwitch = (SwitchCompat) rootView.findViewById(R.id.facebook_switch);
        videoSwitch = (SwitchCompat) rootView.findViewById(R.id.video_switch);
        mopubSwitch = (SwitchCompat) rootView.findViewById(R.id.mopub_switch);
        updateSwitch = (SwitchCompat) rootView.findViewById(R.id.update_switch);
        upgradeSwitch = (SwitchCompat) rootView.findViewById(R.id.upgrade_switch);
        forceSwitch = (SwitchCompat) rootView.findViewById(R.id.force_switch);
        inStoreSwitch = (SwitchCompat) rootView.findViewById(R.id.in_store_switch);
        retentionSwitch = (SwitchCompat) rootView.findViewById(R.id.retention_switch);

        // The OK button has a null listener, so it only closes the dialog; every toggle has
        // already been applied to Config.
        return new AlertDialog.Builder(getContext())
                .setView(rootView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The text is rebuilt on each onStart, so it shows the values Config holds when the dialog
        // becomes visible, not when it was created.
        String info = "";
        info += Utils.getPackageName() + ", " + Utils.getAppVersion() + "\n";
        info += "Analytics id:" + Config.getAnalyticsTrackerId() + "\n";
        info += "fb banner id:" + Config.facebookPageIdPrimary + "\n";
        info += "fb native id:" + Config.facebookPageIdSecondary;
        versionText.setText(info);

        // The checked state is set before the listener is attached, so copying the current value
        // in does not call onCheckedChanged. Every switch below keeps this same order.
        torvitoSwitch.setChecked(Config.torvitoEnabled);
        torvitoSwitch.setOnCheckedChangeListener(this);

        facebookSwitch.setChecked(Config.facebookEnabled);
        facebookSwitch.setOnCheckedChangeListener(this);

        videoSwitch.setChecked(Config.videoEnabled);
        videoSwitch.setOnCheckedChangeListener(this);

        mopubSwitch.setChecked(Config.mopubEnabled);
        mopubSwitch.setOnCheckedChangeListener(this);

        updateSwitch.setChecked(Config.updateEnabled);
        updateSwitch.setOnCheckedChangeListener(this);

        upgradeSwitch.setChecked(Config.upgradeEnabled);
        upgradeSwitch.setOnCheckedChangeListener(this);

        forceSwitch.setChecked(Config.forceEnabled);
        forceSwitch.setOnCheckedChangeListener(this);

        inStoreSwitch.setChecked(Config.inStoreEnabled);
        inStoreSwitch.setOnCheckedChangeListener(this);

        retentionSwitch.setChecked(Config.retentionEnabled);
        retentionSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listeners are cleared so that no change to a switch while the dialog is stopped can
        // reach Config; onStart attaches them again.
        torvitoSwitch.setOnCheckedChangeListener(null);
        facebookSwitch.setOnCheckedChangeListener(null);
        videoSwitch.setOnCheckedChangeListener(null);
        mopubSwitch.setOnCheckedChangeListener(null);
        updateSwitch.setOnCheckedChangeListener(null);
        upgradeSwitch.setOnCheckedChangeListener(null);
        forceSwitch.setOnCheckedChangeListener(null);
        inStoreSwitch.setOnCheckedChangeListener(null);
        retentionSwitch.setOnCheckedChangeListener(null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Dispatches on the view id. Each listed id sets exactly one Config flag to the new
        // checked state, and any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.torvito_switch :
                Config.torvitoEnabled = isChecked;
                break;
            case R.id.facebook_switch:
                Config.facebookEnabled = isChecked;
                break;
            case R.id.video_switch:
                Config.videoEnabled = isChecked;
                break;
            case R.id.mopub_switch:
                Config.mopubEnabled = isChecked;
                break;
            case R.id.update_switch:
                Config.updateEnabled = isChecked;
                break;
            case R.id.upgrade_switch:
                Config.upgradeEnabled = isChecked;
                break;
            case R.id.force_switch:
                Config.forceEnabled = isChecked;
                break;
            case R.id.in_store_switch:
                Config.inStoreEnabled = isChecked;
                break;
            case R.id.retention_switch:
                Config.retentionEnabled = isChecked;
                break;
            default:
                break;
        }
    }

}
