package com.zendavel.qvr.uicomponent;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Text wrapped into lines that fit a width, drawn with one paint. prepare() lays the text out and
 * returns the size of the block; draw() paints it with its top-left corner at the given point.
 * wasCut() tells whether a word was wider than the width and had to be broken.
 */
public class TextRect {
    private final Paint mPaint;
    private final List<String> mLines = new ArrayList<>();
    private boolean mWasCut = false;
    private int mLineHeight = 0;

    public TextRect(Paint paint) {
        mPaint = paint;
    }

    /**
     * Breaks the text at new lines and spaces so that each line fits maxWidth; a word wider than
     * maxWidth is broken inside and marks the text as cut. Returns (widest line, total height).
     */
    public Point prepare(String text, int maxWidth) {
        mLines.clear();
        mWasCut = false;
        Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
        mLineHeight = fm.descent - fm.ascent;
        if (text == null || text.isEmpty())
            return new Point(0, 0);

        int width = 0;
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (maxWidth <= 0 || mPaint.measureText(candidate) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (line.length() > 0) {
                    width = Math.max(width, addLine(line.toString()));
                    line.setLength(0);
                }
                // A word that alone does not fit is broken where the width ends.
                String rest = word;
                while (rest.length() > 0 && mPaint.measureText(rest) > maxWidth) {
                    int n = Math.max(1, mPaint.breakText(rest, true, maxWidth, null));
                    width = Math.max(width, addLine(rest.substring(0, n)));
                    rest = rest.substring(n);
                    mWasCut = true;
                }
                line.append(rest);
            }
            width = Math.max(width, addLine(line.toString()));
        }
        return new Point(width, mLines.size() * mLineHeight);
    }

    private int addLine(String line) {
        mLines.add(line);
        return (int) Math.ceil(mPaint.measureText(line));
    }

    /** Draws the prepared lines, the first one's top at (left, top). */
    public void draw(Canvas canvas, int left, int top) {
        int baseline = top - mPaint.getFontMetricsInt().ascent;
        for (String line : mLines) {
            canvas.drawText(line, left, baseline, mPaint);
            baseline += mLineHeight;
        }
    }

    /** True when the last prepare() had to break a word to fit the width. */
    public boolean wasCut() {
        return mWasCut;
    }
}
