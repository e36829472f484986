/*
 * A numeric keypad that inflates ten digit keys and a clear key, tints them, and turns clicks into
 * KeyboardButtonEnum values for one listener. Construction reads the button color attribute,
 * inflates the layout into itself and collects the eleven keys. setKeyboardButtonClickedListener
 * walks that collected list, so it works only after construction has filled it. The same listener
 * gets onButtonClicked from clicks and onDismissed from each key's ripple end.
 */
package torvito.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import torvito.enums.KeyboardButtonEnum;
import torvito.listener.KeyboardButtonClickedListener;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class KeyboardView extends LinearLayout implements View.OnClickListener {

    private Context context;
    /**
     * Filled once by setupButtons; stays null when the view was built without attributes or in
     * edit mode.
     */
    private List<KeyboardButtonView> buttons;
    private KeyboardButtonClickedListener buttonClickListener;
    /**
     * Color given to every key; it is 0, fully transparent, when the attribute is missing.
     */
    private int buttonColor;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        this.context = context;
        readAttributes(attrs, defaultStyle);
    }

    private void readAttributes(AttributeSet attributeSet, int defaultStyle) {

        // Returning here skips inflation, so no keys exist and buttons stays null.
        if (attributeSet == null || this.isInEditMode()) {
            return;
        }

        final TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.KeyboardView, defaultStyle, 0);

        // try/finally recycles the TypedArray even if reading the color throws.
        try {
            this.buttonColor = a.getColor(R.styleable.KeyboardView_keyboard_button_color, 0);
        }
        finally {
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root returns this view itself, so the cast holds and the lookups
        // in setupButtons search the inflated children.
        KeyboardView keyboard = (KeyboardView)inflater.inflate(R.layout.view_keyboard, this);

        this.setupButtons(keyboard);
    }

    private void setupButtons(KeyboardView keyboard) {
        // The list holds digits 0 to 9, then the clear key. Each id must resolve to a
        // KeyboardButtonView in the layout, or the loop below hits a null entry.
        this.buttons = new ArrayList<KeyboardButtonView>();
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_0));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_1));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_2));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_3));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_4));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_5));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_6));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_7));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_8));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_9));
        this.buttons.add((KeyboardButtonView)keyboard.findViewById(R.id.pin_code_button_clear));

        // Every key sends its clicks to this view's onClick. setColor then picks a text tint or an
        // image tint per key.
        for (final KeyboardButtonView button : this.buttons) {
            button.setOnClickListener(this);
            button.setColor(this.buttonColor);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while no listener is registered.
        if (this.buttonClickListener != null) {

            // The key is identified by its view id: a tap on pin_code_button_7 reaches the
            // BUTTON_7 branch. An id outside the eleven keys matches no branch and is ignored.
            final int viewId = view.getId();

            if (viewId == R.id.pin_code_button_0) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_0);
            }
            else if (viewId == R.id.pin_code_button_1) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_1);
            }
            else if (viewId == R.id.pin_code_button_2) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_2);
            }
            else if (viewId == R.id.pin_code_button_3) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_3);
            }
            else if (viewId == R.id.pin_code_button_4) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_4);
            }
            else if (viewId == R.id.pin_code_button_5) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_5);
            }
            else if (viewId == R.id.pin_code_button_6) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_6);
            }
            else if (viewId == R.id.pin_code_button_7) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_7);
            }
            else if (viewId == R.id.pin_code_button_8) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_8);
            }
            else if (viewId == R.id.pin_code_button_9) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_9);
            }
            else if (viewId == R.id.pin_code_button_clear) {
                this.buttonClickListener.onButtonClicked(KeyboardButtonEnum.BUTTON_CLEAR);
            }
        }
    }

    /**
     * The listener also becomes each key's ripple-end listener, so it receives onDismissed after
     * every key's animation.
     */
    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        this.buttonClickListener = listener;

        for (final KeyboardButtonView button : this.buttons) {
            button.setOnRippleAnimationEndListener(this.buttonClickListener);
        }
    }
}
