/*
 * Draws a horizontal strip of the twelve note names, with the current note centered at a larger
 * size and highlighted with a shadow when active. The following notes are laid out to the right
 * and the preceding ones to the left, one third of the font size apart, and the clip cuts off any
 * that fall outside the bounds. setNote picks the center note by its name, setActive chooses the
 * highlight, and setBounds must give a rectangle before draw.
 */
package com.velmevel.basstunner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

public class Notes {
    protected Rect _rect = new Rect();
    protected Rect _tmprect = new Rect();

    /**
     * Names use sharps only, and setNote needs an exact, case-sensitive match from this list.
     */
    protected String [] _notes = {"C","C#","D","D#","E","F","F#","G","G#","A","A#","B" };
    /**
     * Index in _notes of the centered name; it stays at 0 until a name matches.
     */
    protected int _note = 0;
    protected boolean _active = false;
    protected final static int ACTIVE_COLOR = 0xFF000000;
    protected final static int COLOR = 0xFF36AEAF;
    protected TextPaint _tpaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public void setBounds(Rect r)
    {
        if (null == r)
            return;

        this._rect.set(r);
    }

    public void setNote(String note)
    {
        if (null == note)
            return;

        for (int i = 0; i < this._notes.length; ++i) {
            String n = this._notes[i];
            // A name not in the list leaves the previous index unchanged.
            if (0 == note.compareTo(n)) {
                this._note = i;
                break;
            }
        }
    }

    public void setActive(boolean active)
    {
        this._active = active;
    }

    public void draw(Canvas canvas)
    {
        try {
            int save = canvas.save();
            canvas.clipRect(this._rect, Region.Op.INTERSECT);

            // Draw list of notes
            int r_height = this._rect.height();
            int r_width = this._rect.width();
            // The center note uses 90% of the height when active and the others use 70%: height
            // 100 gives sizes 90 and 70, a spacing of 30 and a 6 px shadow.
            float font_sz = r_height * 9.0f / 10.0f,
                font2_sz = r_height * 7.0f / 10.0f;

            this._tpaint.setTextSize(font_sz);
            int spacing = (int) (font_sz / 3.0f);
            // put text ~ at bottom
            int text_bottom_margin = (int) (this._tpaint.descent() + (r_height - font_sz)/2);
            int shadow_thickness = (int) (font_sz / 15);
            if (0 >= shadow_thickness)
                shadow_thickness = 1;

            String n = this._notes[this._note];
            if (! this._active) {
                this._tpaint.setTextSize(font2_sz);
                this._tpaint.setColor(COLOR);
            } else {
                this._tpaint.setColor(ACTIVE_COLOR);
            }
            // The width measured here places both the center note and the first following note.
            this._tpaint.getTextBounds(n, 0, n.length(), this._tmprect);
            int tw = this._tmprect.width();
            int center_x = this._rect.left + r_width / 2;
            int draw_x = center_x - tw / 2;
            int draw_y = this._rect.bottom - text_bottom_margin;

            if (this._active) {
                // paint shadow if needed
                canvas.drawText(n, draw_x + shadow_thickness, draw_y, this._tpaint);
                this._tpaint.setColor(0xFFFFA47C);
                canvas.drawText(n, draw_x, draw_y, this._tpaint);
                this._tpaint.setTextSize(font2_sz);
                this._tpaint.setColor(COLOR);
            } else {
                canvas.drawText(n, draw_x, draw_y, this._tpaint);
            }

            // following notes
            int next_x = draw_x + tw + spacing;
            // Following notes start at the center note's right edge plus one gap, each one moving
            // the next start by its width plus spacing.
            for (int i = this._note + 1; i < this._notes.length; ++i) {
                n = this._notes[i];
                this._tpaint.getTextBounds(n, 0, n.length(), this._tmprect);
                tw = this._tmprect.width();
                canvas.drawText(n, next_x, draw_y, this._tpaint);
                next_x += tw + spacing;
            }

            // preceding notes
            for (int i = this._note - 1; i >= 0; --i) {
                n = this._notes[i];
                this._tpaint.getTextBounds(n, 0, n.length(), this._tmprect);
                tw = this._tmprect.width();

                // Moving left by the note's own width plus spacing before drawing puts its right
                // edge one gap left of the note before it.
                draw_x -= tw + spacing;
                canvas.drawText(n, draw_x, draw_y, this._tpaint);
            }

            canvas.restoreToCount(save);
        }
        catch (Throwable e) {
            // do nothing
        }
    }
}
