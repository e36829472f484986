/*
 * Wraps FingerprintManager authentication for one screen. startListening begins a scan with a
 * fresh CancellationSignal only when hardware and enrolled fingerprints exist, and stopListening
 * cancels it. The framework then calls back into this object. A success clears the icon tint and
 * notifies the Callback, while a mismatch or an error tints the icon red, shows the text and
 * reports a failure. Instances come only from the builder, which fixes the manager to use.
 */
package torvito.common;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import torvito.util.ResourcesUtil;

import com.moolocker.R;

/**
 * Listens for a fingerprint and shows its progress in an icon and a text view. Needs API 23.
 */
@TargetApi(23)
public class FingerprintUiHelper extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView icon;
    private final TextView errorText;
    private final Callback callback;
    /**
     * Non-null only between startListening and stopListening; it is the handle that cancels the
     * running scan.
     */
    private CancellationSignal cancellationSignal;

    private FingerprintUiHelper(FingerprintManager fingerprintManager, ImageView icon, TextView errorText, Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.icon = icon;
        this.errorText = errorText;
        this.callback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return this.fingerprintManager.isHardwareDetected() && this.fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening() {
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        this.cancellationSignal = new CancellationSignal();
        // No crypto object, flags or handler are passed, so a success is not bound to any key.
        this.fingerprintManager.authenticate(null, this.cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (this.cancellationSignal != null) {
            // Cancelling may make the framework report a cancel error, which onAuthenticationError
            // then shows as a failure.
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        this.icon.clearColorFilter();
        this.callback.onAuthenticated();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Help hints only change the text; the icon keeps its tint and the callback is not told.
        this.errorText.setText(helpString);
    }

    @Override
    public void onAuthenticationFailed() {
        showFailure(ResourcesUtil.getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        showFailure(errString);
    }

    private void showFailure(CharSequence message) {
        this.icon.setColorFilter(ResourcesUtil.getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        this.errorText.setText(message);
        this.callback.onFingerprintFailed();
    }

    public interface Callback {

        void onAuthenticated();

        void onFingerprintFailed();
    }

    public static class FingerprintUiHelperBuilder {

        private final FingerprintManager fingerprintManager;

        public FingerprintUiHelperBuilder(FingerprintManager fingerprintManager) {
            this.fingerprintManager = fingerprintManager;
        }

        public FingerprintUiHelper build(ImageView icon, TextView errorText, Callback callback) {
            return new FingerprintUiHelper(this.fingerprintManager, icon, errorText, callback);
        }
    }
}
