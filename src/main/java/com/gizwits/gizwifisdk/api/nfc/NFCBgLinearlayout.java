package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.LinearLayout;

/**
 * Plain placeholder: a solid light sheet behind the content, so the dark text stays readable over
 * the transparent window.
 */
public class NFCBgLinearlayout extends LinearLayout {
    public NFCBgLinearlayout(Context context) {
        super(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        super.dispatchDraw(canvas);
    }
}
