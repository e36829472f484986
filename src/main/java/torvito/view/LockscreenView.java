/*
 * Builds the overlay content in the constructor but adds it to the window manager only in show(),
 * which then starts fingerprint authentication. Unlocking, whether reported by the SecurityView
 * listener or by the unlock button, calls hide(). hide() removes the window only while it is
 * attached, so calling it more than once is harmless.
 */
package torvito.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.moolocker.R;

/**
 * The lock screen window. It is added over everything as an overlay and holds a SecurityView of
 * the stored security type; unlocking removes it.
 */
public class LockscreenView extends FrameLayout implements SecurityView.SecurityListener {

    /**
     * The tracking link of the offer opened last.
     */
    public static String trackingLink;

    private WindowManager windowManager;
    private SecurityView securityView;

    public LockscreenView(Context context) {
        super(context);

        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        this.securityView = new SecurityView(context);
        this.securityView.setListener(this);

        // Only the default lock screen has this control
        View unlockButton = this.securityView.findViewById(R.id.lockscreen_unlock);
        if (unlockButton != null) {
            unlockButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUnlocked();
                }
            });
        }

        addView(this.securityView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void show() {
        // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ERROR, which draws above other windows.
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);

        // Needs the draw-over-apps permission, and addView throws when it is missing or when this
        // view is already attached.
        this.windowManager.addView(this, params);
        this.securityView.startFingerprintAuth();
    }

    public void hide() {
        // getParent is non-null only while the view is in a window, so calling this on a view that
        // was never shown removes nothing.
        if (getParent() != null) {
            this.windowManager.removeView(this);
        }
    }

    @Override
    public void onUnlocked() {
        hide();
    }
}
