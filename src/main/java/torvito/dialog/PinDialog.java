/*
 * PIN lock dialog that works as a small state machine with three states: create, confirm and
 * validate. onCreate starts in create when no PIN is stored under "settings_security_pin_pass",
 * and in validate otherwise. Digits come from the KeyboardView into an EditText that ignores typed
 * keys, and a TextWatcher hands the entry to checkPin once it reaches four characters. In create,
 * the first entry is kept and the state moves to confirm; a matching second entry is stored and
 * onPinSet fires. In validate, a match with the stored PIN, or a fingerprint accepted through
 * FingerprintUiHelper, dismisses the dialog and fires onPinValidated.
 */
package torvito.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.common.FingerprintUiHelper;
import torvito.core.Analytics;
import torvito.enums.KeyboardButtonEnum;
import torvito.listener.KeyboardButtonClickedListener;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.view.KeyboardView;

import com.moolocker.R;

import java.util.LinkedHashMap;

public class PinDialog extends AppCompatDialogFragment implements FingerprintUiHelper.Callback, KeyboardButtonClickedListener {

    private EditText pinInput;
    private KeyboardView keyboard;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    private TextView tutorialText;

    private FingerprintManager fingerprintManager;
    private FingerprintUiHelper fingerprintHelper;

    /**
     * Holds stateCreate, stateConfirm or stateValidate. The only move after onCreate is from
     * create to confirm in checkPin; a confirm mismatch stays in confirm.
     */
    private int pinState;
    private final int stateCreate = 0;
    private final int stateConfirm = 1;
    private final int stateValidate = 2;

    private SharedPreferencesUtil preferences;
    /**
     * Read once in onCreate, only to choose the starting state; checkPin reads the preference
     * again when validating.
     */
    private String savedPin;
    /**
     * Set from the first entry in the create state, then compared with the entry made in the
     * confirm state.
     */
    private String firstPin;

    /**
     * Results reach the caller only if setListener was called. Each callback is guarded against
     * null.
     */
    private PinListener listener;

    public static PinDialog newInstance() {

        Bundle args = new Bundle();

        PinDialog fragment = new PinDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PinListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the screen under the class's simple name, with an empty attribute map.
        Analytics.trackScreen(getClass().getSimpleName(), new LinkedHashMap<String, String>());
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

        preferences = new SharedPreferencesUtil(getContext());
        // The null default marks a missing key, which starts the create flow rather than
        // validation.
        savedPin = preferences.getString("settings_security_pin_pass", null);
        if (savedPin == null) {
            pinState = stateCreate;
        } else {
            pinState = stateValidate;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_pin, container, false);

        tutorialText = (TextView) rootView.findViewById(R.id.pin_tutorial);
        // Only the two starting states set the prompt here. The confirm prompt is set later by
        // checkPin.
        switch (pinState) {
            case stateCreate:
                tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_create));
                break;
            case stateValidate:
                tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_validate));
                break;
            default:
                break;
        }

        keyboard = (KeyboardView) rootView.findViewById(R.id.pin_keyboard);
        keyboard.setKeyboardButtonClickedListener(this);

        pinInput = (EditText) rootView.findViewById(R.id.pin_password);
        pinInput.getBackground().setColorFilter(ResourcesUtil.getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        // A null key listener stops typed input, so the text changes only through onButtonClicked
        // and the setText calls in checkPin.
        pinInput.setKeyListener(null);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // On the first digit after a failed attempt, this puts back the normal prompt in
                // black in place of the red "incorrect" message. For example, a wrong confirm
                // shows red and clears the field; typing one digit then shows the confirm prompt
                // again.
                if (pinState == stateConfirm && pinInput.length() == 1) {
                    tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_confirm));
                    tutorialText.setTextColor(ResourcesUtil.getColor(R.color.text_black));
                } else if (pinState == stateValidate && pinInput.length() == 1) {
                    tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_validate));
                    tutorialText.setTextColor(ResourcesUtil.getColor(R.color.text_black));
                }
                // checkPin runs when the fourth digit arrives. Each path through it either clears
                // the field or dismisses the dialog. Clearing runs this watcher again with length
                // 0, which does nothing.
                if (pinInput.length() == 4 &&
                        !pinInput.getText().toString().isEmpty()) {
                    checkPin(pinInput.getText().toString());
                }
            }
        });

        // Fingerprint unlock is offered only when checking an existing PIN, never while creating
        // one.
        if (pinState == stateValidate) {
            fingerprintIcon = (ImageView) rootView.findViewById(R.id.pin_code_fingerprint_imageview);
            fingerprintText = (TextView) rootView.findViewById(R.id.pin_code_fingerprint_textview);
            setupFingerprint();
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sensor is let go with the dialog's view.
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onButtonClicked(KeyboardButtonEnum which) {
        // A button value of -1 means delete: it removes the last character and does nothing when
        // the field is empty. Any other value is inserted as a digit at the cursor.
        if (which.getButtonValue() == -1) {
            int length = pinInput.getText().length();
            if(length > 0) {
                pinInput.getText().delete(length-1,length);
            }
        } else {
            pinInput.getText().insert(pinInput.getSelectionStart(), String.valueOf(which.getButtonValue()));
        }
    }

    @Override
    public void onDismissed() {

    }

    /**
     * Compares a four-digit entry against the current state and moves the state forward, or shows
     * the red error and clears the field for another try.
     */
    private void checkPin(String which) {
        if (pinState == stateCreate) {
            firstPin = which;
            tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_confirm));
            pinInput.setText("");
            pinState = stateConfirm;
        } else if (pinState == stateConfirm) {
            // On a mismatch, firstPin and the confirm state are kept, so the user repeats only the
            // confirmation, not the whole creation.
            if (firstPin.equals(which)) {
                preferences.putString("settings_security_pin_pass", which);
                dismiss();
                // A dialog re-created by the system has no listener; the PIN is saved all the same.
                if (listener != null) {
                    listener.onPinSet();
                }
            } else {
                tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(ResourcesUtil.getColor(R.color.red));
                pinInput.setText("");
            }
        } else if (pinState == stateValidate) {
            // Reads the stored PIN from preferences again here instead of using savedPin.
            String pin = preferences.getString("settings_security_pin_pass", null);
            if (pin.equals(which)) {
                dismiss();
                if (listener != null) {
                    listener.onPinValidated();
                }
            } else {
                tutorialText.setText(ResourcesUtil.getText(R.string.pin_code_incorrect));
                tutorialText.setTextColor(ResourcesUtil.getColor(R.color.red));
                pinInput.setText("");
            }
        }
    }

    /**
     * Shows the fingerprint views and starts listening only on API 23 (M) or later, where
     * FingerprintManager exists. In every other case both views are hidden.
     */
    private void setupFingerprint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(fingerprintManager).build(fingerprintIcon, fingerprintText, this);
            try {
                // Listening starts only when both checks pass. Otherwise, or when a
                // SecurityException is thrown, the fingerprint views are hidden and only the PIN
                // can be used.
                if (fingerprintManager.isHardwareDetected() && fingerprintHelper.isFingerprintAuthAvailable()) {
                    fingerprintIcon.setVisibility(View.VISIBLE);
                    fingerprintText.setVisibility(View.VISIBLE);
                    fingerprintHelper.startListening();
                } else {
                    // Fingerprint unlock is not available on this device
                    fingerprintIcon.setVisibility(View.GONE);
                    fingerprintText.setVisibility(View.GONE);
                }
            } catch (SecurityException e) {
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        } else {
            fingerprintIcon.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }
    }

    /**
     * A recognised fingerprint has the same result as a correct PIN: the dialog is dismissed and
     * onPinValidated fires.
     */
    @Override
    public void onAuthenticated() {
        dismiss();
        if (listener != null) {
            listener.onPinValidated();
        }
    }

    @Override
    public void onFingerprintFailed() {

    }


    /**
     * Caller hooks: onPinSet after a new PIN has been confirmed and stored, onPinValidated after a
     * correct PIN or fingerprint.
     */
    public interface PinListener {

        void onPinSet();

        void onPinValidated();
    }

}
