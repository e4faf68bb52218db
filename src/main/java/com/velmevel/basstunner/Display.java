/*
 * Draws a tuner dial in a clipped rectangle: a dark background, a cents scale that maps ±50 cents
 * to ±45° around a pivot set below the rectangle, and a needle for the current offset. setBounds
 * sets the geometry and setNote sets the target frequency and the half-tone span; both must be
 * called before draw gives a meaningful picture. setF stores the latest measured frequency, and
 * each draw turns it into an angle through getNoteOffsetInCents. That method keeps the needle
 * position between frames so it glides toward the reading. One Paint is reconfigured before each
 * drawing step, so every step sets its own color and style.
 */
package com.velmevel.basstunner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;

public class Display {
    // current measurement and canvas parameters to draw
    private double _noteFrequency = 0, _halfToneIterval = 0, _measuredF = 0;
    /**
     * Needle position in cents, kept between frames so it can glide; a value of 0 also counts as
     * no position yet, so the next reading is shown at once.
     */
    private double _lastDrawnFCents = 0;
    private String _note = "";
    private Rect _rect = new Rect();
    private RectF _tmpRect = new RectF();
    private Rect _textRect = new Rect();
    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pivot (_cx, _cy) and radius _r are set in setBounds; every scale mark and the needle are
     * rotated around this pivot.
     */
    private float _cx = 0.0f, _cy = 0.0f, _r = 0.0f;

    protected Display ()
    {
        this._paint.setColor(0xEEDEDEDE);
    }

    // Set note to tune to
    // note: tuned note name
    // noteFrequency: note frequency
    // halfToneInterval: frequency span of one half tone (100 cents)
    protected void setNote(double noteFrequency, double halfToneInterval, String note)
    {
        this._noteFrequency = noteFrequency;
        this._halfToneIterval = halfToneInterval;
        this._note = note;
    }

    // Called once display bounds are determined
    protected void setBounds(Rect rect)
    {
        this._rect.set(rect);
        // The radius is half the width times about √2, so a point rotated ±45° from vertical lands
        // exactly on the side edges: width 400 gives r ≈ 282.8. The integer halving of the width
        // comes first, so an odd width loses half a pixel.
        this._r = (this._rect.width()/2);
        this._r *= 1.4142f;
        this._cx = (this._rect.left + this._rect.right)/2;
        // The pivot sits 0.12 r below the bottom edge, outside the bounds, and the clip in draw
        // hides everything below the rectangle; width 400 puts the pivot about 33.9 px below.
        this._cy = this._rect.bottom + this._r*0.12f;
    }

    // Paint the display (main display)
    public void draw(Canvas canvas)
    {
        try {
            // Saving before the clip and restoring afterwards keeps the clip from applying to
            // later drawing on the same canvas.
            int save = canvas.save();
            canvas.clipRect(this._rect, Region.Op.INTERSECT);
            // The steps run in this order so that the needle is painted over the scale and the
            // scale over the background; any exception in them skips the rest of the frame.
            drawBackground(canvas); // Paint background
            drawScale(canvas); // Paint cents scale
            drawArrow(canvas); // Paint arrow - measured F offset from target
            canvas.restoreToCount(save);
        }
        catch (Throwable e) {
            // do nothing
        }
    }

    protected void drawBackground(Canvas canvas)
    {
        this._paint.setColor(0xFF202020);
        this._paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(this._rect, this._paint);
    }

    // Paint arrow - measured F offset from target
    protected void drawArrow(Canvas canvas)
    {
        // Without a reading the needle is drawn gray at its last position; with one it is drawn
        // white.
        if (0 == this._measuredF) {
            this._paint.setColor(0xFF909090);
        }
        else {
            this._paint.setColor(0xFFFAFAFA);
        }
        this._paint.setStyle(Paint.Style.STROKE);
        this._paint.setStrokeWidth(this.getStrokeWidth()*0.8f);
        float pointer_x = this._cx,
            pointer_y = this._cy - this._r;
        double angle = getNoteOffsetInCents();
        float line_end_x = this.getPointX(pointer_x, pointer_y, angle),
            line_end_y = this.getPointY(pointer_x, pointer_y, angle);
        canvas.drawLine(this._cx, this._cy, line_end_x, line_end_y, this._paint);
    }

    // Get stroke line thickness
    protected float getStrokeWidth()
    {
        // Strokes scale with the view: a rectangle 140 px tall gives 2 px lines.
        return (this._rect.height()/70.0f);
    }

    // Paint cents scale
    protected void drawScale(Canvas canvas)
    {
        this._tpaint.setColor(0xFF909090);
        this._paint.setColor(0xFFDEDEDE);
        this._paint.setStyle(Paint.Style.STROKE);
        this._paint.setStrokeWidth(this.getStrokeWidth());

        // Each mark is made by rotating two points on the vertical line above the pivot, the outer
        // one at r and the inner one at 0.85 r.
        float line_start_x = this._cx, line_start_y = this._cy - this._r;
        float line_end_y = this._cy - this._r*0.85f;
        // lower end of the last long mark, the legend is placed below it
        float mark_end_y = 0.0f;
        // The 0-cent mark is orange, and the color switches back for the side marks.
        this._paint.setColor(0xFFFFA47C);
        canvas.drawLine(line_start_x, line_start_y, line_start_x, line_end_y, this._paint);
        this._paint.setColor(0xFFDEDEDE);
        // Long marks go every 10 cents from +10 to +50; after this loop mark_end_y holds the inner
        // y of the +50 mark, which by symmetry equals that of -50.
        for (int i = 10; i <= 50; i += 10) {
            float line_x = this.getPointX(line_start_x, line_start_y, i);
            float line_y = this.getPointY(line_start_x, line_start_y, i);
            float line_end_x = this.getPointX(line_start_x, line_end_y, i);
            mark_end_y = this.getPointY(line_start_x, line_end_y, i);
            canvas.drawLine(line_x, line_y, line_end_x, mark_end_y, this._paint);
        }
        for (int i = -10; i >= -50; i -= 10) {
            float line_x = this.getPointX(line_start_x, line_start_y, i);
            float line_y = this.getPointY(line_start_x, line_start_y, i);
            float end_x = this.getPointX(line_start_x, line_end_y, i);
            float end_y = this.getPointY(line_start_x, line_end_y, i);
            canvas.drawLine(line_x, line_y, end_x, end_y, this._paint);
        }

        // Short 2-cent marks run from 0.9 r to 0.85 r in 1 px strokes; multiples of 10 are skipped
        // because the long marks already cover them.
        float short_start_y = this._cy - this._r*0.9f;
        // short lines
        this._paint.setStrokeWidth(1);
        for (int i = 2; i <= 50; i += 2) {
            if (i%10 != 0) {
                float line_x = this.getPointX(line_start_x, short_start_y, i);
                float line_y = this.getPointY(line_start_x, short_start_y, i);
                float end_x = this.getPointX(line_start_x, line_end_y, i);
                float end_y = this.getPointY(line_start_x, line_end_y, i);
                canvas.drawLine(line_x, line_y, end_x, end_y, this._paint);
            }
        }
        for (int i = -2; i >= -50; i -= 2) {
            if (i%10 != 0) {
                float line_x = this.getPointX(line_start_x, short_start_y, i);
                float line_y = this.getPointY(line_start_x, short_start_y, i);
                float end_x = this.getPointX(line_start_x, line_end_y, i);
                float end_y = this.getPointY(line_start_x, line_end_y, i);
                canvas.drawLine(line_x, line_y, end_x, end_y, this._paint);
            }
        }

        float r = this._r*0.85f;
        // The arc has radius 0.85 r and joins the inner ends of all marks; canvas angles 225° to
        // 315° form the upper quarter, the same ±45° that the marks span.
        this._tmpRect.top = this._cy - this._r*0.85f;
        this._tmpRect.bottom = this._cy + r;
        this._tmpRect.left = this._cx - r;
        this._tmpRect.right = this._cx + r;
        canvas.drawArc(this._tmpRect, 225, 90, false, this._paint);
        // legend
        this._tpaint.setTextSize((float) (0.06*this._r));
        float line_height = this._tpaint.getFontSpacing();
        float margin = (float) (0.02 * this._r);
        float left_x = this._rect.left + margin;
        float top_y = mark_end_y + line_height;
        String text = "cent";
        canvas.drawText(text, left_x, top_y, this._tpaint);
        float bottom_y = line_height + top_y;
        text = "-50";
        canvas.drawText(text, left_x, bottom_y, this._tpaint);
        text = "cent";
        this._tpaint.getTextBounds(text, 0, 4, this._textRect);
        // The right-side labels are measured so that their right edge lands at margin pixels
        // inside the right bound.
        float right_x = this._rect.right - margin - this._textRect.width();
        canvas.drawText(text, right_x, top_y, this._tpaint);
        text = "+50";
        this._tpaint.getTextBounds(text, 0, 3, this._textRect);
        right_x = this._rect.right - margin - this._textRect.width();
        canvas.drawText(text, right_x, bottom_y, this._tpaint);
    }

    // internal Display geometry
    protected float getPointX(float line_start_x, float line_start_y, double angle)
    {
        // Cents become radians as cents·π/200, so 50 cents is π/4 = 45°; the point is rotated
        // about the pivot, and a positive angle turns clockwise on screen because y grows
        // downward.
        double rad = angle*Math.PI/200;
        return (float)(Math.cos(rad)*(line_start_x - this._cx)
            - Math.sin(rad)*(line_start_y - this._cy) + this._cx);
    }

    // internal Display geometry
    protected float getPointY(float line_start_x, float line_start_y, double angle)
    {
        // This is the y half of the same rotation and must stay consistent with getPointX.
        double rad = angle*Math.PI/200;
        return (float)(Math.sin(rad)*(line_start_x - this._cx) +
            Math.cos(rad)*(line_start_y - this._cy) + this._cy);
    }

    // current Measured frequency to display
    protected double getFToDraw()
    {
        return this._measuredF;
    }

    // offset of the measured frequency from the note in cents, limited to -50 .. 50
    // and moved gradually towards the target value
    protected double getNoteOffsetInCents()
    {
        double measured_f = this.getFToDraw();
        if (measured_f == 0) {
            return this._lastDrawnFCents; // no measurement, draw last known
        }

        // The offset is linear in frequency: |measured − note| · 100 / halfToneInterval. With a
        // 110 Hz note, a 6.5 Hz interval and 111.3 Hz measured, 1.3 · 100 / 6.5 = 20 cents.
        double diff = measured_f - this._noteFrequency;
        if (diff < 0)
            diff = -diff;

        // A non-positive interval returns -50 at once and leaves the stored needle position
        // unchanged.
        if (this._halfToneIterval <= 0) {
            return -50.0;
        }

        // lets draw only +-50 cents
        diff *= 100;
        diff /= this._halfToneIterval;
        // The clamp to 50 comes before the sign is applied, so anything beyond half a tone pegs
        // the needle at the matching end.
        if (diff > 50)
            diff = 50;
        if (measured_f < this._noteFrequency)
            diff = -diff;

        double draw_target_cents = diff;
        // draw moving indicator in direction of target
        if (this._lastDrawnFCents == 0) {
            this._lastDrawnFCents = draw_target_cents;
            return draw_target_cents; // first value
        }

        // Each call moves by 0.2 plus 3.2% of the remaining gap: moving from 20 toward -30, the
        // gap is 50, the step is 1.8 and the needle goes to 18.2.
        double movement_speed = draw_target_cents - this._lastDrawnFCents;
        movement_speed = (movement_speed < 0) ? -movement_speed : movement_speed;
        movement_speed *= 3.2;
        movement_speed /= 100;
        movement_speed += 0.2;

        // Within ±10 cents the step is halved: from 5 toward 8 it is (3·0.032+0.2)/2 = 0.148.
        if (this._lastDrawnFCents > -10 && this._lastDrawnFCents < 10)
            movement_speed /= 2; // slow down when needle is closer to center

        if (this._lastDrawnFCents < draw_target_cents) {
            this._lastDrawnFCents += movement_speed;
            // These clamps stop the needle from passing the target, so it settles exactly on it.
            if (this._lastDrawnFCents > draw_target_cents)
                this._lastDrawnFCents = draw_target_cents;
        } else if (this._lastDrawnFCents > draw_target_cents) {
            this._lastDrawnFCents -= movement_speed;
            if (this._lastDrawnFCents < draw_target_cents)
                this._lastDrawnFCents = draw_target_cents;
        }
        return this._lastDrawnFCents;
    }

    public void setF(double f)
    {
        // Called with each new measurement, where 0 means no signal; the needle only moves on the
        // next draw.
        this._measuredF = f;
    }
}
