/*
 * Callbacks from a keypad: one for each key press, and one when the keypad is dismissed.
 */
package torvito.listener;

import torvito.enums.KeyboardButtonEnum;

public interface KeyboardButtonClickedListener {

    void onButtonClicked(KeyboardButtonEnum button);

    void onDismissed();
}
