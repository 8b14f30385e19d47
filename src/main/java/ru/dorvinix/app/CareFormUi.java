/*
 * Abstracts how form layouts, labelled inputs, text and buttons are created and added to a parent,
 * so CareEventForm builds its fields through it. INK and MUTED are its text colours.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

interface CareFormUi {
    int INK = 0xFF29251F;
    int MUTED = 0xFF6D6459;

    Activity activity();

    int dp(int value);

    LinearLayout form();

    EditText input(LinearLayout parent, String hint, String value, boolean number);

    TextView text(LinearLayout parent, String content, int size, int color);

    Button button(LinearLayout parent, String text, Runnable action);
}
