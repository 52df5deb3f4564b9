/*
 * Switches to the next input method, other apps' included, and returns whether it switched.
 */
package app.draft;

import com.garvodor.keyboard.ime.ZKeyboardService;

public abstract class InputMethodSwitcher {
    public static boolean switchInputMethod(ZKeyboardService zKeyboardService) {
        return zKeyboardService.switchToNextInputMethod(false);
    }
}
