package com.pelbevio.index.dynamic;

import android.content.Context;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * One comment line. Touches on a user-name span are handled by the movement method alone, so
 * tapping a name does not also fire the line's click listener (reply to the comment).
 */
public class CommentTextView extends TextView {

    public CommentTextView(Context context) {
        super(context);
    }

    public CommentTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MovementMethod movementMethod = getMovementMethod();
        CharSequence text = getText();
        if (movementMethod != null && text instanceof Spannable && getLayout() != null
                && movementMethod.onTouchEvent(this, (Spannable) text, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
