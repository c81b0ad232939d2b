package com.thebluealliance.spectrum.e;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Filled circle with an optional outline.
public class a extends Drawable {
    private final Paint a;
    private final Paint d;
    private int b = 0;
    private int c = 0;

    public a(int color) {
        // Flag 1 turns on anti-aliasing for the fill.
        this.a = new Paint(1);
        this.a.setColor(color);
        this.d = new Paint(1);
        // The outline is white (-1) when com.thebluealliance.spectrum.internal.ColorUtil.isColorDark(color) is true and opaque black otherwise.
        this.d.setColor(com.thebluealliance.spectrum.internal.ColorUtil.isColorDark(color) ? -1 : -16777216);
        this.d.setStyle(Paint.Style.STROKE);
    }

    // Sets the fill colour and picks a contrasting outline colour.
    public void a(int color) {
        this.a.setColor(color);
        this.d.setColor(com.thebluealliance.spectrum.internal.ColorUtil.isColorDark(color) ? -1 : -16777216);
        this.invalidateSelf();
    }

    // Sets the outline alpha.
    public void b(int alpha) {
        this.d.setAlpha(alpha);
        this.invalidateSelf();
    }

    // Sets the outline colour.
    public void c(int color) {
        this.d.setColor(color);
        this.invalidateSelf();
    }

    // Sets the outline width; negative values are treated as zero.
    public void d(int width) {
        if (width < 0) {
            width = 0;
        }

        this.c = width;
        this.d.setStrokeWidth((float) width);
        this.invalidateSelf();
    }

    public void draw(Canvas canvas) {
        Rect bound = this.getBounds();
        if (this.c != 0) {
            // Both circles share radius b - c and the stroke straddles its path. For b = 30 and c
            // = 4 the fill reaches 26 and the outline spans 24 to 28.
            canvas.drawCircle((float) bound.centerX(), (float) bound.centerY(), (float) (this.b - this.c), this.a);
            canvas.drawCircle((float) bound.centerX(), (float) bound.centerY(), (float) (this.b - this.c), this.d);
        } else {
            canvas.drawCircle((float) bound.centerX(), (float) bound.centerY(), (float) this.b, this.a);
        }

    }

    protected void onBoundsChange(Rect bound) {
        super.onBoundsChange(bound);
        // Integer halving of the shorter side. Bounds of 101 by 60 give a radius of 30.
        this.b = Math.min(bound.width(), bound.height()) / 2;
    }

    /**
     * Only the fill follows this alpha. The outline alpha is set through b(int).
     */
    public void setAlpha(int alpha) {
        this.a.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        this.a.setColorFilter(cf);
    }

    public int getOpacity() {
        return -3;
    }
}
