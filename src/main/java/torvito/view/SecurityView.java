/*
 * A lock screen view that reads a stored security type and adds either a plain lock layout or a
 * PIN entry layout. On the PIN layout, keypad presses edit a read-only password field. Once the
 * field holds four characters, they are compared with the stored PIN: a match calls onUnlocked,
 * and a mismatch shows an error and clears the field. startFingerprintAuth can show a fingerprint
 * prompt, and an accepted scan unlocks the same way. setListener must run before any unlock is
 * reported.
 */
package torvito.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.common.FingerprintUiHelper;
import torvito.enums.KeyboardButtonEnum;
import torvito.listener.KeyboardButtonClickedListener;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;

import com.moolocker.R;

public class SecurityView extends RelativeLayout implements FingerprintUiHelper.Callback, KeyboardButtonClickedListener {

    private final String tag = "PinView";
    private Context context;
    private SharedPreferencesUtil preferences;
    private KeyboardView keyboard;
    private TextView tutorialText;
    private EditText passwordField;
    private SecurityListener listener;

    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    private FingerprintManager fingerprintManager;
    private FingerprintUiHelper fingerprintHelper;

    /**
     * Only this constructor sets up preferences and a lock layout; the other constructors leave
     * context, preferences and the child views unset.
     */
    public SecurityView(Context context) {
        super(context);

        this.context = context;
        this.preferences = new SharedPreferencesUtil(context);
        initLockScreen();
    }

    public SecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecurityView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    // Security type 0 shows the default lock screen, 1 the PIN lock screen
    private void initLockScreen() {

        // A stored type other than 0 or 1 matches no case, so no layout is added and the view
        // stays empty.
        switch (this.preferences.getInt("settings_security_type", 0)) {
            case 0:
                addDefaultLockScreen();
                break;
            case 1:
                addPinLockScreen();
                break;
        }
    }

    private void addDefaultLockScreen() {
        // With attachToRoot false, the inflated view itself is returned rather than this one, and
        // it is then added explicitly.
        View lockScreenContainer = LayoutInflater.from(this.context).inflate(R.layout.fragment_lockscreen_default, this, false);
        addView(lockScreenContainer);
    }

    private void addPinLockScreen() {
        View pinLockScreenContainer = LayoutInflater.from(this.context).inflate(R.layout.layout_pin_lockscreen, this, false);

        this.tutorialText = (TextView)pinLockScreenContainer.findViewById(R.id.pin_tutorial);
        this.tutorialText.setText(ResourcesUtil.getString(R.string.pin_code_validate));

        this.keyboard = (KeyboardView)pinLockScreenContainer.findViewById(R.id.pin_keyboard);
        this.keyboard.setKeyboardButtonClickedListener(this);

        this.passwordField = (EditText)pinLockScreenContainer.findViewById(R.id.pin_password);
        this.passwordField.getBackground().setColorFilter(ResourcesUtil.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // A null key listener makes the field ignore typed input, so only onButtonClicked changes
        // its text.
        this.passwordField.setKeyListener(null);

        this.passwordField.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) { }

            public void onTextChanged(CharSequence sequence, int start, int before, int count) { }

            public void afterTextChanged(Editable sequence) {

                // When the first digit arrives, the normal prompt replaces the red message left by
                // a wrong PIN.
                if (SecurityView.this.passwordField.length() == 1) {
                    SecurityView.this.tutorialText.setText(ResourcesUtil.getString(R.string.pin_code_validate));
                    SecurityView.this.tutorialText.setTextColor(ResourcesUtil.getColor(R.color.white));
                }

                // The check runs when the text reaches four characters, for example right after
                // the fourth key press. A wrong PIN empties the field, so the next attempt starts
                // again from zero.
                if (SecurityView.this.passwordField.length() == 4 && !SecurityView.this.passwordField.getText().toString().isEmpty()) {
                    checkPin(SecurityView.this.passwordField.getText().toString());
                }

            }
        });

        this.fingerprintIcon = (ImageView)pinLockScreenContainer.findViewById(R.id.pin_code_fingerprint_imageview);
        this.fingerprintText = (TextView)pinLockScreenContainer.findViewById(R.id.pin_code_fingerprint_textview);

        addView(pinLockScreenContainer);
    }

    public void setListener(SecurityListener listener) {
        this.listener = listener;
    }

    private void checkPin(String codePin) {

        if (this.preferences.getString("settings_security_pin_pass", null).equals(codePin)) {
            this.listener.onUnlocked();
        }
        else {
            this.tutorialText.setText(ResourcesUtil.getString(R.string.pin_code_incorrect));
            this.tutorialText.setTextColor(ResourcesUtil.getColor(R.color.red));
            // Clearing triggers afterTextChanged with length 0, which matches neither branch, so
            // the error stays until the next digit.
            this.passwordField.setText("");
        }
    }

    /**
     * Does nothing unless the PIN layout was added, since only that layout supplies the
     * fingerprint icon and text.
     */
    public void startFingerprintAuth() {

        if (this.fingerprintIcon == null || this.fingerprintText == null) {
            return;
        }

        // FingerprintManager exists only from API 23, so older devices just hide the fingerprint
        // views.
        if (Build.VERSION.SDK_INT >= 23) {
            this.fingerprintManager = (FingerprintManager)getContext().getSystemService(Context.FINGERPRINT_SERVICE);

            this.fingerprintHelper = new FingerprintUiHelper.FingerprintUiHelperBuilder(this.fingerprintManager)
                    .build(this.fingerprintIcon, this.fingerprintText, this);

            // A SecurityException here, such as from a missing fingerprint permission, hides the
            // prompt just as missing hardware does.
            try {
                if (this.fingerprintManager.isHardwareDetected() && this.fingerprintHelper.isFingerprintAuthAvailable()) {
                    this.fingerprintIcon.setVisibility(View.VISIBLE);
                    this.fingerprintText.setVisibility(View.VISIBLE);
                    this.fingerprintHelper.startListening();
                }
                else {
                    this.fingerprintIcon.setVisibility(View.GONE);
                    this.fingerprintText.setVisibility(View.GONE);
                }
            }
            catch (SecurityException e) {
                this.fingerprintIcon.setVisibility(View.GONE);
                this.fingerprintText.setVisibility(View.GONE);
            }
        }
        else {
            this.fingerprintIcon.setVisibility(View.GONE);
            this.fingerprintText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAuthenticated() {
        this.listener.onUnlocked();
    }

    @Override
    public void onFingerprintFailed() { }

    // A button value of -1 is the clear key, which removes the last digit
    @Override
    public void onButtonClicked(KeyboardButtonEnum button) {

        if (button.getButtonValue() == -1) {
            int length = this.passwordField.getText().length();

            if (length > 0) {
                // Removes the last character wherever the cursor is; an empty field is left
                // unchanged.
                this.passwordField.getText().delete(length - 1, length);
            }
        }
        else {
            // Other values are inserted at the cursor as their decimal text.
            this.passwordField.getText().insert(this.passwordField.getSelectionStart(), String.valueOf(button.getButtonValue()));
        }
    }

    /**
     * Each key calls this when its ripple ends, and nothing further happens.
     */
    @Override
    public void onDismissed() { }

    /**
     * Implemented by the host to react when the PIN matches or a fingerprint is accepted.
     */
    public interface SecurityListener {
        void onUnlocked();
    }
}
