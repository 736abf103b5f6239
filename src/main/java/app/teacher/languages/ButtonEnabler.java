/*
 * Enables the given button exactly while the watched compound button is checked; it reacts only to
 * changes, so the caller sets the starting state.
 */
package app.teacher.languages;

import android.widget.Button;
import android.widget.CompoundButton;

public final class ButtonEnabler implements CompoundButton.OnCheckedChangeListener {
    public final Button button;

    public ButtonEnabler(Button button) {
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        button.setEnabled(isChecked);
    }
}
