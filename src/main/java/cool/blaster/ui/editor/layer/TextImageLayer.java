/*
 * A full-size, centered EditText for a short caption, limited to 140 characters by an input
 * filter, with 35dp side margins. After every edit it passes the full text to the callback. Length
 * checks and getText read the field's current contents. focus brings up the keyboard after a 250
 * ms delay.
 */
package cool.blaster.ui.editor.layer;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cool.blaster.R;
import cool.blaster.app.Layer;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;

public class TextImageLayer extends Layer {
    private final EditText editText;
    private final Callback callback;

    public interface Callback {
        void onTextChanged(String text);
    }

    public TextImageLayer(FrameLayout layout, @Nullable String startText, Callback callback) {
        super(layout, true);
        this.callback = callback;
        editText = new EditText(getContext());
        editText.setBackground(null);
        editText.setGravity(Gravity.CENTER);
        editText.setHint(R.string.photobio_placeholder);
        editText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.white60));
        editText.setTextSize(25);
        // The filter cuts input that would go past 140 characters, so isMaxLengthExceeded turns
        // true once the text reaches exactly 140.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(140)});
        if (startText != null) {
            editText.append(startText);
        } else {
            editText.setText(null);
        }
        // The listener is added after the start text is put in, so the initial text is never
        // reported to the callback.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.onTextChanged(s.toString());
            }
        });
        ViewExtensionsKt.setShadow(editText);
        ViewExtensionsKt.fontGoogleSansMedium(editText);
        addView(editText, new FrameLayout.LayoutParams(-1, -1,
                dp(35), 0, dp(35), 0));
    }

    /**
     * True at 140 characters or more, which is the filter's limit.
     */
    public boolean isMaxLengthExceeded() {
        return this.getText().length() >= 140;
    }

    /**
     * True for text of 0 to 3 characters.
     */
    public boolean isBelowMinLength() {
        return this.getText().length() < 4;
    }

    public String getText() {
        // String.valueOf turns a null Editable into the text "null" instead of throwing.
        return String.valueOf(editText.getText());
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(getText());
    }

    public void showEmoji() {
    }

    public void focus() {
        // Waits 250 ms on the UI thread before taking focus and opening the keyboard.
        ExKt.postUI(() -> {
            editText.requestFocus();
            ExKt.showKeyboard(editText);
        }, 250);
    }
}
