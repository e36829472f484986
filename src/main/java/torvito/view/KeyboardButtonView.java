/*
 * A single keypad key built from XML attributes. Construction reads a label, an optional image and
 * a ripple flag, inflates the key layout into itself and fills whichever child views apply.
 * Touches reach this view while its children still receive them. When the ripple animation ends,
 * the registered listener's onDismissed is called. A parent sets the tint with setColor and the
 * listener with setOnRippleAnimationEndListener.
 */
package torvito.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import torvito.listener.KeyboardButtonClickedListener;

import com.andexert.library.RippleView;
import com.moolocker.R;

public class KeyboardButtonView extends RelativeLayout implements RippleView.OnRippleCompleteListener {

    private RippleView rippleView;
    private Context context;
    private TextView textView;
    private ImageView imageView;
    /**
     * Told when the ripple animation finishes; while null, nothing is notified.
     */
    private KeyboardButtonClickedListener animationEndListener;

    public KeyboardButtonView(Context context) {
        this(context, null);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardButtonView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        this.context = context;
        readAttributes(attrs, defaultStyle);
    }

    private void readAttributes(AttributeSet attributeSet, int defaultStyle) {

        // Without attributes, or in the layout editor preview, nothing is inflated, so textView,
        // imageView and rippleView stay null.
        if (attributeSet == null || this.isInEditMode()) {
            return;
        }

        final TypedArray attributes = this.context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.KeyboardButtonView, defaultStyle, 0);

        final String text = attributes.getString(R.styleable.KeyboardButtonView_keyboard_button_text);
        final Drawable drawable = attributes.getDrawable(R.styleable.KeyboardButtonView_keyboard_button_image);
        // The ripple stays visible when the attribute is absent.
        final boolean rippleVisible = attributes.getBoolean(R.styleable.KeyboardButtonView_keyboard_button_ripple_enabled, true);
        // Recycled once the three values are copied out, because a TypedArray must not be used
        // after recycle.
        attributes.recycle();

        LayoutInflater inflater = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Inflating with this as root attaches the layout's views to this view and returns this
        // same view, so the lookups on button search the new children.
        KeyboardButtonView button = (KeyboardButtonView)inflater.inflate(R.layout.view_keyboard_button, this);

        if (text != null) {
            this.textView = (TextView)button.findViewById(R.id.keyboard_button_textview);

            if (this.textView != null) {
                this.textView.setText(text);
            }
        }

        if (drawable != null) {
            this.imageView = (ImageView)button.findViewById(R.id.keyboard_button_imageview);

            if (this.imageView != null) {
                this.imageView.setImageDrawable(drawable);
                this.imageView.setVisibility(VISIBLE);
            }
        }

        this.rippleView = (RippleView)button.findViewById(R.id.pin_code_keyboard_button_ripple);
        this.rippleView.setOnRippleCompleteListener(this);

        if (this.rippleView != null && !rippleVisible) {
            this.rippleView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Text keys get a text color. Image-only keys get an SRC_IN filter, which keeps the image's
     * shape and paints it in the given color. A key with both only has its text recolored.
     */
    public void setColor(int color) {

        if (this.textView != null) {
            this.textView.setTextColor(color);
        }
        else if (this.imageView != null) {
            this.imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public void setOnRippleAnimationEndListener(KeyboardButtonClickedListener listener) {
        this.animationEndListener = listener;
    }

    // Forward touches to this view (for the ripple) without taking them from the children
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        onTouchEvent(event);
        return false;
    }

    @Override
    public void onComplete(RippleView rippleView) {

        if (this.animationEndListener != null) {
            this.animationEndListener.onDismissed();
        }
    }
}
