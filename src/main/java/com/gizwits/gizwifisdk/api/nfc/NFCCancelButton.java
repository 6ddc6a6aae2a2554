package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Button;

/**
 * Plain placeholder: a text button that fills light grey while it is pressed.
 */
public class NFCCancelButton extends Button {
    public NFCCancelButton(Context context) {
        super(context);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            canvas.drawColor(Color.LTGRAY);
        }
        super.onDraw(canvas);
    }
}
