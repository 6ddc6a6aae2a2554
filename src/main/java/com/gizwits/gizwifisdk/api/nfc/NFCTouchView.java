package com.gizwits.gizwifisdk.api.nfc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Plain placeholder: one solid circle, blue while waiting for a tag and green once setLike() shows
 * success.
 */
public class NFCTouchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NFCTouchView(Context context) {
        super(context);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setLike() {
        paint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }
}
