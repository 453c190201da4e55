/*
 * Holds one matrix view layout (a grid size, a name and a list of QMatrixCell panes), builds it
 * from XML or from a decoded JSON map, writes it back to JSON, and renders it as a preview bitmap.
 * The JSON map is kept as mPrototype, so that getViewInfoJsonString can carry through keys this
 * class does not model and re-append cells that loading skipped as unsupported. Loaded cells are
 * sorted row-major, and the index-based cell setters expect their target to be the cell just
 * appended. The static preview code derives one shared grid geometry from the column count, row
 * count and bitmap size. It then draws an eye glyph, a framed label, or one rounded stroke per
 * drawable cell, in colors resolved for the effective night mode.
 */
package com.zendavel.qvr.uicomponent;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zendavel.qdk.util.HelpUtil;
import com.zendavel.qvr.QVRApplication;
import com.zendavel.qvr.R;
import com.zendavel.qvr.common.CommonFunctions;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class QMatrixViewInfo {

    /**
     * Pixel sizes in the preview constants are authored for a canvas this wide; scaledPx and
     * previewGeometry scale them in proportion to the real bitmap width.
     */
    private static final int PREVIEW_REFERENCE_WIDTH = 1080;
    /**
     * A layout wider or taller than this many units is drawn as a single frame with a label rather
     * than as individual panes (see isPreviewTooDense).
     */
    private static final int PREVIEW_MAX_DIM = 16;
    private static final int PREVIEW_PADDING = 108;
    /**
     * Thresholds for byDensity: entry i of a density ladder is used for the first threshold that
     * is at least the column count, so 1–4 columns map to index 0, 5–8 to index 1, 9–12 to index
     * 2, and anything larger to the ladder's last entry.
     */
    private static final int[] PREVIEW_COLS_LADDER = {4, 8, 12};
    /**
     * Gap and stroke ladders need one more entry than PREVIEW_COLS_LADDER, because that extra last
     * entry covers column counts above its final threshold.
     */
    private static final int[] PREVIEW_GAP_LADDER = {16, 12, 9, 7};
    private static final int[] PREVIEW_STROKE_LADDER = {8, 6, 5, 4};
    /**
     * Colors used when the themed palette cannot be resolved, for example when no application
     * context exists yet.
     */
    private static final int PREVIEW_FALLBACK_BACKGROUND = 0xFF2C2C2E;
    private static final int PREVIEW_FALLBACK_STROKE = 0xFFFFFFFF;
    private static final int PREVIEW_CORNER = 6;

    // Empty layout preview
    private static final float PREVIEW_EMPTY_GLYPH_RATIO = 0.86f;

    /**
     * Indices into the four-element array returned by previewPaneRect.
     */
    static final int PANE_LEFT = 0;
    static final int PANE_TOP = 1;
    static final int PANE_RIGHT = 2;
    static final int PANE_BOTTOM = 3;

    /**
     * Scales a reference-width pixel value to the canvas and rounds it, never returning less than
     * 1. For example, 108 on a 540-px canvas gives round(108 * 540 / 1080) = 54, and 6 on a 100-px
     * canvas gives round(0.56) = 1. The product refPx * canvasWidth is computed as an int before
     * the float division.
     */
    static int scaledPx(int refPx, int canvasWidth) {
        return Math.max(1, Math.round(refPx * canvasWidth / (float) PREVIEW_REFERENCE_WIDTH));
    }

    /**
     * Picks a ladder entry by walking the shared column thresholds. For maxDim 10: 10 <= 4 fails,
     * 10 <= 8 fails, 10 <= 12 holds, so ladder[2] is returned (9 for the gap ladder). For maxDim
     * 16 no threshold matches, so ladder[3] (7) is returned.
     */
    private static int byDensity(int[] ladder, int maxDim) {
        for (int i = 0; i < PREVIEW_COLS_LADDER.length; i++) {
            if (maxDim <= PREVIEW_COLS_LADDER[i]) return ladder[i];
        }
        return ladder[ladder.length - 1];
    }

    /**
     * Indices into the six-element array returned by previewGeometry.
     */
    static final int GEO_PAD = 0;
    static final int GEO_UNIT_W = 1;
    static final int GEO_UNIT_H = 2;
    static final int GEO_GAP = 3;
    static final int GEO_STROKE = 4;
    static final int GEO_CORNER = 5;

    /**
     * Computes the shared grid geometry: padding, unit pane size, gap, stroke width and corner
     * radius. Gap and stroke are keyed on the column count only. The gap is capped at half a unit
     * so panes cannot collapse. Example for 4x3 on 1080x810: pad 108, gap 16, stroke 8, available
     * area 864x594, unitW (864 - 3*16)/4 = 204, unitH (594 - 2*16)/3 ≈ 187.3, corner min(6, 93.7)
     * = 6.
     */
    static float[] previewGeometry(int cols, int rows, int width, int height) {
        // A zero or negative count is treated as 1 so that the divisions below stay defined.
        int c = Math.max(1, cols);
        int r = Math.max(1, rows);
        float pad = scaledPx(PREVIEW_PADDING, width);
        float gap = byDensity(PREVIEW_GAP_LADDER, c)
                * width / (float) PREVIEW_REFERENCE_WIDTH;
        float stroke = Math.max(1f, byDensity(PREVIEW_STROKE_LADDER, c)
                * width / (float) PREVIEW_REFERENCE_WIDTH);
        // Canvases narrower than twice the padding still get a positive drawing area of at least 1
        // px.
        float availW = Math.max(1f, width - 2 * pad);
        float availH = Math.max(1f, height - 2 * pad);
        gap = Math.min(gap, Math.min(availW / (2f * c), availH / (2f * r)));
        float unitW = Math.max(0f, (availW - (c - 1) * gap) / c);
        float unitH = Math.max(0f, (availH - (r - 1) * gap) / r);
        // The corner radius never exceeds half the smaller unit side, so one-unit panes on a tiny
        // canvas stay valid rounded rectangles.
        float corner = Math.min(scaledPx(PREVIEW_CORNER, width), Math.min(unitW, unitH) / 2f);
        return new float[]{pad, unitW, unitH, gap, stroke, corner};
    }

    /**
     * Maps a cell's start column/row and its column/row span to pixel edges using the geometry
     * from previewGeometry. A span covers its units plus the gaps between them. With the 4x3
     * example, a cell at column 1, row 0 spanning 2x1 gives left 108 + 1*(204+16) = 328, right 328
     * + 2*204 + 16 = 752, top 108 and bottom ≈ 295.3.
     */
    static float[] previewPaneRect(float[] geo, int startX, int startY, int cellCol, int cellRow) {
        float pad = geo[GEO_PAD];
        float unitW = geo[GEO_UNIT_W];
        float unitH = geo[GEO_UNIT_H];
        float gap = geo[GEO_GAP];
        // Negative start positions are clamped to 0 and spans below 1 are raised to 1, so every
        // call yields a rectangle at least one unit in size.
        int sx = Math.max(0, startX);
        int sy = Math.max(0, startY);
        int colSpan = Math.max(1, cellCol);
        int rowSpan = Math.max(1, cellRow);
        float left = pad + sx * (unitW + gap);
        float top = pad + sy * (unitH + gap);
        float right = left + colSpan * unitW + (colSpan - 1) * gap;
        float bottom = top + rowSpan * unitH + (rowSpan - 1) * gap;
        return new float[]{left, top, right, bottom};
    }

    /** True for a cell the preview actually draws a stroke for (drives the empty-vs-grid branch) */
    static boolean isDrawablePreviewCell(QMatrixCell cell) {
        if (cell == null) return false;
        return cell.getCols() >= 0
                && cell.getRows() >= 0
                && cell.getColSpan() > 0
                && cell.getRowSpan() > 0
                && cell.getType() != QMatrixViewInfo.CELL_TYPE_EVENT_OVERLAY
                && cell.getType() != QMatrixViewInfo.CELL_TYPE_DROP_TEMP;
    }

    /** Count of cells that produce a visible stroke in the preview */
    static int drawablePreviewCellCount(QMatrixViewInfo viewInfo) {
        // A null view info counts as having no drawable cells, which getPreviewImage would route
        // to the empty glyph.
        if (viewInfo == null) return 0;
        int n = 0;
        for (int i = 0; i < viewInfo.getCellCount(); i++) {
            if (isDrawablePreviewCell(viewInfo.getCell(i))) n++;
        }
        return n;
    }

    /**
     * Returns the background color at index 0 and the stroke color at index 1. The application
     * configuration is copied with only its night bits replaced before a configuration context is
     * created from it, so the colors come from the day or night resource variant chosen by
     * isPreviewNightMode rather than from the configuration the application currently has.
     */
    private static int[] previewPalette() {
        // Resolve the colors through a configuration context forced to the effective night mode
        try {
            Context app = QVRApplication.getQVRApplicationContext();
            if (app != null) {
                android.content.res.Configuration cfg =
                        new android.content.res.Configuration(app.getResources().getConfiguration());
                cfg.uiMode = (cfg.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                        | (isPreviewNightMode(app) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
                Context c = app.createConfigurationContext(cfg);
                return new int[]{
                        ContextCompat.getColor(c, R.color.InterColor),
                        ContextCompat.getColor(c, R.color.qvr_on_surface)
                };
            }
        } catch (Exception e) {
            // Any resolution failure falls through to the fixed fallback colors below.
            e.printStackTrace();
        }
        return new int[]{PREVIEW_FALLBACK_BACKGROUND, PREVIEW_FALLBACK_STROKE};
    }

    /**
     * An explicit AppCompat default of yes or no decides on its own. Every other default mode,
     * such as follow-system, reads the night bits of the context's current configuration.
     */
    private static boolean isPreviewNightMode(Context context) {
        int mode = AppCompatDelegate.getDefaultNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) return true;
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) return false;
        // Any other mode follows the current configuration
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Current color/night mode discriminator for cache keys (force bust on theme flip) */
    public static String previewCacheDiscriminator() {
        // Gives callers a string that changes whenever the preview palette would change, so
        // previews cached under the old theme are not reused.
        try {
            Context app = QVRApplication.getQVRApplicationContext();
            return (app != null && isPreviewNightMode(app)) ? "night" : "day";
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the discriminator returns the same key as real night mode.
            return "night";
        }
    }

    /** True when too big to draw strokes; caller should show a placeholder */
    static boolean isPreviewTooDense(int cols, int rows) {
        // Checks each dimension separately: a 17x1 layout is too dense, while 16x16 is not.
        return cols > PREVIEW_MAX_DIM || rows > PREVIEW_MAX_DIM;
    }

    /**
     * Draw all cells into a single bitmap for preview
     * All strokes are painted into the shared bitmap
     *
     * @param viewInfo   the view info (cell[x,y] offset + colSpan/rowSpan)
     * @param widthPx    target width in px
     * @param heightPx   target height in px
     */
    public static Bitmap getPreviewImage(QMatrixViewInfo viewInfo, int widthPx, int heightPx) {
        // Non-positive sizes return null, because Bitmap.createBitmap rejects them.
        if (viewInfo == null || widthPx <= 0 || heightPx <= 0) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            final int[] palette = previewPalette();
            final int backgroundColor = palette[0];
            final int strokeColor = palette[1];
            // The whole bitmap is filled first, so every branch below returns at least a
            // background-colored image.
            canvas.drawColor(backgroundColor);

            // Fixed grid density sets the shared geometry
            int cols = Math.max(1, viewInfo.getCols());
            // getCols never returns 0, but getRows can, so both are clamped to keep the geometry
            // and density checks positive.
            int rows = Math.max(1, viewInfo.getRows());
            final float[] g = previewGeometry(cols, rows, widthPx, heightPx);

            // Empty layout (no drawable cell) -> glyph instead of a grid of tiny strokes
            if (drawablePreviewCellCount(viewInfo) == 0) {
                drawEmptyViewPreview(canvas, g, widthPx, heightPx, strokeColor);
                return bitmap;
            }

            // Too dense: draw a single frame with a centered label instead of the cells
            if (isPreviewTooDense(cols, rows)) {
                drawTooDensePreview(canvas, g, widthPx, heightPx, strokeColor);
                return bitmap;
            }

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(g[GEO_STROKE]);
            // Android centers strokes on the path, so each edge is pulled in by half the stroke
            // width to keep the whole line inside the pane rectangle and leave the gap between
            // neighbouring panes visible.
            float inset = g[GEO_STROKE] / 2f;
            float corner = g[GEO_CORNER];

            for (int i = 0; i < viewInfo.getCellCount(); i++) {
                try {
                    QMatrixCell cellInfo = viewInfo.getCell(i);
                    if (!isDrawablePreviewCell(cellInfo)) continue;

                    float[] rect = previewPaneRect(g, cellInfo.getCols(), cellInfo.getRows(),
                            cellInfo.getColSpan(), cellInfo.getRowSpan());
                    float left = rect[PANE_LEFT] + inset;
                    float top = rect[PANE_TOP] + inset;
                    float right = rect[PANE_RIGHT] - inset;
                    float bottom = rect[PANE_BOTTOM] - inset;

                    // Skip rects that vanish after the inset
                    if (right - left <= 0 || bottom - top <= 0) continue;
                    canvas.drawRoundRect(left, top, right, bottom, corner, corner, strokePaint);

                } catch (Exception e) {
                    // The per-cell catch skips only the failing cell; the others are still drawn.
                    e.printStackTrace();
                    // Keep going, don't abort the whole preview over one bad cell
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            // Returns whatever was drawn before the failure, or null if the bitmap itself could
            // not be created.
            return bitmap;
        }
    }

    /** Glyph bounds preserving intrinsic aspect ratio */
    static int[] previewGlyphBounds(float[] g, int widthPt, int heightPt, int intrinsicW, int intrinsicH) {
        // Sizes the glyph to 86% of the padded height and derives its width from the drawable's
        // intrinsic aspect ratio, then centers it on the whole canvas. Example on 1080x810 with
        // pad 108 and a 24x24 drawable: availH 594, glyph 510.84 rounded to 511 square, left
        // round(569/2) = 285, top round(299/2) = 150, giving bounds 285,150,796,661. Intrinsic
        // sizes below 1, such as -1 for drawables without one, are treated as 1.
        final float pad = g[GEO_PAD];
        float availH = Math.max(1f, heightPt - 2 * pad);
        float glyphH = availH * PREVIEW_EMPTY_GLYPH_RATIO;
        float glyphW = Math.max(1, intrinsicW) * (glyphH / Math.max(1, intrinsicH));
        int glyphWi = Math.max(1, Math.round(glyphW));
        int glyphHi = Math.max(1, Math.round(glyphH));
        int left = Math.round((widthPt - glyphWi) / 2f);
        int top = Math.round((heightPt - glyphHi) / 2f);
        return new int[]{left, top, left + glyphWi, top + glyphHi};
    }

    /** Empty view: draw the tinted eye glyph; nothing is drawn if it is unavailable */
    private static void drawEmptyViewPreview(Canvas canvas, float[] g, int widthPx, int heightPx, int strokeColor) {
        try {
            Context app = QVRApplication.getQVRApplicationContext();
            if (app != null) {
                // If the drawable or the application context is unavailable, nothing more is drawn
                // and the bitmap keeps only its background.
                Drawable eye = AppCompatResources.getDrawable(app, R.drawable.ic_eye);
                if (eye != null) {
                    int[] b = previewGlyphBounds(g, widthPx, heightPx,
                            eye.getIntrinsicWidth(), eye.getIntrinsicHeight());
                    // The drawable is mutated before tinting, so the tint applies to this instance
                    // only and not to other users of the same drawable state.
                    Drawable icon = eye.mutate();
                    icon.setTint(strokeColor);
                    icon.setBounds(b[0], b[1], b[2], b[3]);
                    icon.draw(canvas);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one rounded frame around the padded area, inset by half the stroke width as in the
     * per-cell path, then a bold centered letter in the stroke color.
     */
    private static void drawTooDensePreview(Canvas canvas, float[] g, int widthPx, int heightPx, int strokeColor) {
        final float pad = g[GEO_PAD];
        float availH = Math.max(1f, heightPx - 2 * pad);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(g[GEO_STROKE]);
        float inset = g[GEO_STROKE] / 2f;
        float corner = g[GEO_CORNER];
        canvas.drawRoundRect(pad + inset, pad + inset,
                widthPx - pad - inset, heightPx - pad - inset, corner, corner, strokePaint);

        // Centered bold "C" label
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(strokeColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is whichever is larger, the scaled reference size or 55% of the padded
        // height, so small canvases still get readable text.
        float textSize = Math.max(scaledPx(30, widthPx), availH * 0.55f);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The ascent is negative and the descent positive, so subtracting their average from the
        // vertical center places the glyph's visual middle on the canvas middle.
        float baseline = heightPx / 2f - (fm.ascent + fm.descent) / 2f;
        canvas.drawText("C", widthPx / 2f, baseline, textPaint);
    }
    public static int TraditionalViewType_None     = -1;
    public static int TraditionalViewType_MOBILE_E1ch = 100;
    public static int TraditionalViewType_MOBILE_E2ch = 101;
    public static int TraditionalViewType_MOBILE_E4ch = 103;
    public static int TraditionalViewType_MOBILE_E6ch = 104;
    public static int TraditionalViewType_MOBILE_E9ch = 106;
    public static int TraditionalViewType_MOBILE_E12ch = 112;
    public static int TraditionalViewType_MOBILE_E16ch = 116;

    /**
     * Cell type codes read from the JSON "cell_type" field and checked by isSupportType and
     * isVideo.
     */
    public static int CELL_TYPE_UNKNOWN = 0;
    public static int CELL_TYPE_CAMERA = 1;
    public static int CELL_TYPE_ROI_CHILD = 2;
    public static int CELL_TYPE_EMAP = 3;
    public static int CELL_TYPE_FISHEYE = 4;
    public static int CELL_TYPE_VENDOR_FISHEYE = 5;
    public static int CELL_TYPE_DZ_CAMERA = 6;
    public static int CELL_TYPE_HIDE_ORIGINAL_FISHEYE = 7;
    public static int CELL_WEB_BROWSER = 8;
    public static int CELL_TYPE_FOLDER_INFO = 9;
    /**
     * Types that the preview filter excludes from drawing.
     */
    private static final int CELL_TYPE_EVENT_OVERLAY = 20;
    private static final int CELL_TYPE_DROP_TEMP = 21;

    /**
     * The decoded JSON map the view was loaded from. It is used as the base for serialization and
     * for guid, description, retrieve, folder and parent lookups.
     */
    protected Map<String, Object> mPrototype = new HashMap<String, Object>();
    /**
     * The ordered list of cells. Its indices are the ones taken by getCell and the per-cell
     * setters.
     */
    protected ArrayList<QMatrixCell> mLayoutCellStack = new ArrayList<>();
    protected boolean bAutoRoate = true;

    protected String strName = "";
    protected int nCols = 0;
    protected int nRows = 0;
    protected int nType = TraditionalViewType_None;
    protected String strImage = "";

    /**
     * Set when loading meets a non-folder cell whose type isSupportType rejects. Such cells stay
     * out of mLayoutCellStack but remain in mPrototype.
     */
    protected boolean hasUnsupportCell = false;
    protected String strFileName = "";
    public String getFileName(){
        return strFileName;
    }
    public void setFileName(String value){
        strFileName = value;
    }

    public String getName() {
        return strName;
    }
    public void setName(String value) {
        strName = value == null ? "" : value;
    }

    public int getCols() {
        // A stored column count of 0 reads as 1, so callers and serialization never see zero
        // columns. The row count has no such substitution.
        return nCols == 0 ? 1 : nCols;
    }
    public void setCols(int nCol) {
        nCols = nCol;
    }

    public int getRows() {
        return nRows;
    }
    public void setRows(int nRow) {
        nRows = nRow;
    }

    public int getType() {
        return nType;
    }
    public void setType(int nType) {
        this.nType = nType;
    }

    public String getImageName() {
        return strImage == null ? "" : strImage;
    }
    public void setImageName(String value) {
        strImage = value == null ? "" : value;
    }

    public boolean IsAutoRoate() {
        return bAutoRoate;
    }

    public void setAutoRoate(boolean value) {
        bAutoRoate = value;
    }

    public boolean hasUnsupportCell(){
        return hasUnsupportCell;
    }

    public int getCellCount() {
        return mLayoutCellStack.size();
    }

    /**
     * An out-of-range index is caught and returns null instead of throwing, so callers must handle
     * null.
     */
    public QMatrixCell getCell(int iIndex) {
        try {
            return mLayoutCellStack.get(iIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses ViewInfo and Cell start tags and ignores every other element. Attribute names are
     * case-sensitive and mix capitalized and lowercase forms. Returns null when the string cannot
     * be parsed (including a null string) or when it yields no Cell at all. Cells are added in
     * document order and are not sorted here.
     */
    public static QMatrixViewInfo LoadMatrixViewInfoFromXML(String strXML) {
        QMatrixViewInfo info = null;
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(strXML.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int eventType = parser.getEventType();
            info = new QMatrixViewInfo();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("ViewInfo".equals(parser.getName())) {
                            String strName = parser.getAttributeValue(null, "Name");
                            String strCols = parser.getAttributeValue(null, "Cols");
                            String strRows = parser.getAttributeValue(null, "Rows");
                            String strType = parser.getAttributeValue(null, "type");
                            String strImage = parser.getAttributeValue(null, "image");
                            String strAutoRoate = parser.getAttributeValue(null, "autoRoate");
                            info.setName(strName);
                            info.setCols(CommonFunctions.stringToInt(strCols));
                            info.setRows(CommonFunctions.stringToInt(strRows));
                            info.setType(CommonFunctions.stringToInt(strType));
                            info.setImageName(strImage);
                            // Auto-rotate is enabled by the mere presence of the attribute,
                            // whatever its value, and disabled when it is absent.
                            info.setAutoRoate(strAutoRoate != null);
                        } else if ("Cell".equals(parser.getName())) {
                            String strX = parser.getAttributeValue(null, "Col");
                            String strY = parser.getAttributeValue(null, "Row");
                            String strCellCol = parser.getAttributeValue(null, "ColSpan");
                            String strCellRow = parser.getAttributeValue(null, "RowSpan");
                            int iX = CommonFunctions.stringToInt(strX);
                            int iY = CommonFunctions.stringToInt(strY);
                            int iCellCol = CommonFunctions.stringToInt(strCellCol);
                            int iCellRow = CommonFunctions.stringToInt(strCellRow);
                            // The argument order interleaves position and span: column, column
                            // span, row, row span.
                            info.addCellToMatrixView(iX, iCellCol, iY, iCellRow);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
            if (info.getCellCount() == 0) {
                info = null;
            }
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        }
        return info;
    }

    public static QMatrixViewInfo LoadMatrixViewInfoFromJsonMap(Map<String,Object> mapViewJson) {
        // Loads into a fresh instance. The result is that instance, or null if loading failed.
        return (new QMatrixViewInfo()).LoadMatrixViewInfo(mapViewJson);
    }

    /**
     * Replaces this instance's cells with those in the map and keeps the map as mPrototype.
     * Returns this on success. Returns null if an exception escapes the per-cell handling, for
     * example for a null map; by then the cell list has already been cleared.
     */
    public QMatrixViewInfo LoadMatrixViewInfo(Map<String,Object> mapViewJson) {
        QMatrixViewInfo info = null;
        try {
            // Cells are cleared up front so that reloading replaces the old cells rather than
            // appending to them.
            mLayoutCellStack.clear();

            // general data
            if(mapViewJson.containsKey("name") && mapViewJson.get("name") instanceof String) {
                setName((String) mapViewJson.get("name"));
            }
            if(mapViewJson.containsKey("cols") && mapViewJson.get("cols") instanceof Integer) {
                setCols((int) mapViewJson.get("cols"));
            }
            if(mapViewJson.containsKey("rows") && mapViewJson.get("rows") instanceof Integer) {
                setRows((int) mapViewJson.get("rows"));
            }

            // cell data
            int maxCol = 0;
            int maxRow = 0;
            if(mapViewJson.containsKey("cell_list") && mapViewJson.get("cell_list") instanceof ArrayList) {
                for (Object cell : ((ArrayList) mapViewJson.get("cell_list"))) {
                    Map<String, Object> cellObj = (Map<String, Object>) cell;
                    try {
                        // Unboxing casts throw when a required key is missing or has another type.
                        // The per-cell catch then skips the cell without setting hasUnsupportCell.
                        int type = (int) cellObj.get("cell_type");
                        // Folder cells are skipped without flagging the view; they still reach
                        // serialization through the original cell_list.
                        if(type == CELL_TYPE_FOLDER_INFO){
                            continue;
                        }
                        int col = (int) cellObj.get("col");
                        int row = (int) cellObj.get("row");
                        int colSpan = (int) cellObj.get("col_span");
                        int rowSpan = (int) cellObj.get("row_span");
                        // Maxima come from start positions of every cell read so far, including
                        // unsupported ones. Cells at columns 0–2 and rows 0–1 give maxCol 2 and
                        // maxRow 1.
                        maxCol = Math.max(maxCol, col);
                        maxRow = Math.max(maxRow, row);
                        String strChannelGUID = "";
                        boolean autoStream = false;
                        int streamIdx = 0;
                        int scaleType = -1;
                        double w = -1.0, h = -1.0, x = -1.0, y = -1.0, pan = 0.0, tilt = 0.0, zoom = 1.0;
                        int viewType;

                        if(isSupportType(type)){
                            if(cellObj.containsKey("versatile_prop") && cellObj.get("versatile_prop") instanceof Map){
                                if(((Map) cellObj.get("versatile_prop")).containsKey("channel_guid") && ((Map) cellObj.get("versatile_prop")).get("channel_guid") instanceof String){
                                    strChannelGUID = (String) ((Map) cellObj.get("versatile_prop")).get("channel_guid");
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("auto_stream") && ((Map) cellObj.get("versatile_prop")).get("auto_stream") instanceof Boolean){
                                    autoStream = (Boolean) ((Map) cellObj.get("versatile_prop")).get("auto_stream");
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("stream_idx") && ((Map) cellObj.get("versatile_prop")).get("stream_idx") instanceof Integer){
                                    streamIdx = (int) ((Map) cellObj.get("versatile_prop")).get("stream_idx");
                                }
                                // keep_aspect_ratio maps true to 2 and false to 1; when it is
                                // absent the scale type stays -1.
                                if(((Map) cellObj.get("versatile_prop")).containsKey("keep_aspect_ratio") && ((Map) cellObj.get("versatile_prop")).get("keep_aspect_ratio") instanceof Boolean){
                                    if((Boolean) ((Map) cellObj.get("versatile_prop")).get("keep_aspect_ratio")){
                                        scaleType = 2;
                                    }else{
                                        scaleType = 1;
                                    }
                                }
                                // These values are cast to Number without a type check, so a
                                // non-numeric w, h, x or y throws and drops the whole cell through
                                // the outer per-cell catch.
                                if(((Map) cellObj.get("versatile_prop")).containsKey("w")){
                                    w = ((Number) ((Map) cellObj.get("versatile_prop")).get("w")).doubleValue();
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("h")){
                                    h = ((Number) ((Map) cellObj.get("versatile_prop")).get("h")).doubleValue();
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("x")){
                                    x = ((Number) ((Map) cellObj.get("versatile_prop")).get("x")).doubleValue();
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("y")){
                                    y = ((Number) ((Map) cellObj.get("versatile_prop")).get("y")).doubleValue();
                                }

                                if(((Map) cellObj.get("versatile_prop")).containsKey("fisheye_view_type")){
                                    viewType = ((Number) ((Map) cellObj.get("versatile_prop")).get("fisheye_view_type")).intValue();
                                }
                                if(((Map) cellObj.get("versatile_prop")).containsKey("ptz_list") && ((Map) cellObj.get("versatile_prop")).get("ptz_list") instanceof ArrayList){
                                    ArrayList ptzList = (ArrayList) ((Map) cellObj.get("versatile_prop")).get("ptz_list");
                                    // Only the first PTZ entry is read. A malformed entry resets
                                    // pan, tilt and zoom to 0, 0 and 1 but keeps the cell.
                                    if(ptzList.size()>0){
                                        try {
                                            pan = ((Number) ((Map) ptzList.get(0)).get("pan")).doubleValue();
                                            tilt = ((Number) ((Map) ptzList.get(0)).get("tilt")).doubleValue();
                                            zoom = ((Number) ((Map) ptzList.get(0)).get("zoom")).doubleValue();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            pan = 0.0;
                                            tilt = 0.0;
                                            zoom = 1.0;
                                        }
                                    }
                                }
                            }
                            addCellToMatrixView(col, colSpan, row, rowSpan);
                            // The setters below address the cell just appended, which is the last
                            // index until sortCell runs after the loop.
                            int iNewCellIdx = mLayoutCellStack.size() - 1;
                            if(strChannelGUID.length() > 0){
                                setChannelGUIDToCell(iNewCellIdx, strChannelGUID);
                            }
                            setTypeToCell(iNewCellIdx, type);
                            setAutoStreamToCell(iNewCellIdx, autoStream);
                            setStreamIdxToCell(iNewCellIdx, streamIdx);
                            setScaleTypeToCell(iNewCellIdx, scaleType);
                            // The raw cell map is kept so that serialization can carry through
                            // keys this class does not model.
                            setCellPrototype(iNewCellIdx, cellObj);
                            setChannelDigitalZoomToCell(iNewCellIdx, w, h, x, y);
                            setFisheyePTZToCell(iNewCellIdx, (float)pan, (float)tilt, (float)zoom);
                        }else{
                            hasUnsupportCell = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Grid size is derived only when both stored counts equal -9999. With the maxima
                // above it becomes 3 columns by 2 rows.
                if(getCols() == -9999 && getRows() == -9999){
                    setCols(maxCol + 1);
                    setRows(maxRow + 1);
                }
            }
            // Sorting happens after all cells are added, so indices used while loading remain
            // valid up to this point.
            sortCell();
            mPrototype = mapViewJson;
            info = this;
        } catch (Exception e) {
            info = null;
            e.printStackTrace();
        }
        return info;
    }
    /**
     * Camera and web browser cells are always supported. ROI child, digital zoom camera, fisheye
     * and e-map depend on HelpUtil.compareAPPversion of "2.2.0" against the running app version.
     * Every other code, including vendor fisheye, hidden-original fisheye, folder and unknown, is
     * unsupported.
     */
    public static boolean isSupportType(int type){
        if(type == CELL_TYPE_CAMERA)
            return true;

        if(type == CELL_TYPE_ROI_CHILD)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_TYPE_DZ_CAMERA)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_TYPE_FISHEYE)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_TYPE_EMAP)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_WEB_BROWSER)
            return true;

        return false;
    }
    /**
     * Uses the same version gate as isSupportType for the video types, but returns false for e-map
     * and web browser cells.
     */
    public static boolean isVideo(int type){
        if(type == CELL_TYPE_CAMERA)
            return true;

        if(type == CELL_TYPE_ROI_CHILD)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_TYPE_DZ_CAMERA)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        if(type == CELL_TYPE_FISHEYE)
            return HelpUtil.compareAPPversion("2.2.0", QVRApplication.getVersion()) >= 0;

        return false;
    }
    public boolean addCellToMatrixView(int iColID, int iCellColumn, int iRowID, int iCellRow) {
        boolean added = false;
        // Cells are appended without checks for overlap, duplicates or grid bounds.
        added = mLayoutCellStack.add(new QMatrixCell(iColID, iCellColumn, iRowID, iCellRow));
        return added;
    }

    /**
     * This and the other index-based setters ignore an invalid index apart from printing the stack
     * trace.
     */
    public void setTypeToCell(int iIndex, int value) {
        try{
            mLayoutCellStack.get(iIndex).setType(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setStreamIdxToCell(int iIndex, int value) {
        try{
            mLayoutCellStack.get(iIndex).setStreamIdx(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAutoStreamToCell(int iIndex, boolean value) {
        try{
            mLayoutCellStack.get(iIndex).setAutoStream(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChannelGUIDToCell(int iIndex, String value) {
        try{
            mLayoutCellStack.get(iIndex).setStrChannelGUID(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setChannelDigitalZoomToCell(int iIndex, double w, double h, double x, double y) {
        try{
            mLayoutCellStack.get(iIndex).setDigitalZoom(w,h,x,y);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setFisheyePTZToCell(int iIndex, float pan, float tilt, float zoom) {
        try{
            mLayoutCellStack.get(iIndex).setFisheyePTZToCell(pan, tilt, zoom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getChannelGUIDFromCell(int iIndex) {
        try{
            return mLayoutCellStack.get(iIndex).getChannelGUID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setScaleTypeToCell(int iIndex, int value) {
        try{
            mLayoutCellStack.get(iIndex).setScaleType(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for an invalid index, the same value a cell without aspect information carries.
     */
    public int getScaleTypeFromCell(int iIndex) {
        try{
            return mLayoutCellStack.get(iIndex).getScaleType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void setCellPrototype(int iIndex, Map<String, Object> value) {
        try{
            mLayoutCellStack.get(iIndex).setPrototype(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "" when the key is missing or its value is not a String; the cast failure is caught.
     */
    public String getGUID(){
        try{
            if(mPrototype.get("guid") != null)
                return (String) mPrototype.get("guid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    public String getTag(){
        try{
            if(mPrototype.get("description") != null)
                return (String) mPrototype.get("description");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Returns -1 when the key is missing or holds something other than an Integer.
     */
    public int getRetrieve(){
        try{
            if(mPrototype.get("retrieve") != null)
                return (int) mPrototype.get("retrieve");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Orders cells row-major by start row, then start column. Collections.sort is stable, so cells
     * sharing both start values keep their insertion order.
     */
    public void sortCell(){
        try{
            Collections.sort(mLayoutCellStack, new Comparator<QMatrixCell>() {
                @Override
                public int compare(QMatrixCell cell1, QMatrixCell cell2) {
                    if(cell1.getRows() != cell2.getRows()){
                        return cell1.getRows() > cell2.getRows()?1:-1;
                    }else{
                        return cell1.getCols() == cell2.getCols()?0:(cell1.getCols() > cell2.getCols()?1:-1);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds {"view_list": [view]} from a copy of mPrototype, overwriting the general fields and
     * cell list with current values. Returns "" if serialization fails. HTML escaping is disabled,
     * so characters such as <, > and & are written literally.
     */
    public String getViewInfoJsonString(){
        String view_json_str = "";
        try{
            final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();

            // Copying the prototype keeps unmodelled top-level keys, and writes to the copy leave
            // mPrototype unchanged.
            Map<String, Object> view_json = new HashMap<String, Object>(mPrototype);

            // general data
            view_json.put("name", getName());
            view_json.put("cols", getCols());
            view_json.put("rows", getRows());
            view_json.put("type", getType());
            view_json.put("image", getImageName());
            view_json.put("autoRoate", IsAutoRoate());

            // cell data
            ArrayList<Map<String,Object>> cells_json = new ArrayList<Map<String, Object>>();
            for(int i = 0; i < getCellCount(); ++i) {
                try {
                    QMatrixCell m_cell = getCell(i);
                    // Each cell starts from a copy of its own prototype. Geometry and type are
                    // then overwritten. versatile_prop is rewritten with the current stream fields
                    // only when the cell has one.
                    Map<String, Object> cell_json = new HashMap<String, Object>(m_cell.mPrototype);
                    cell_json.put("col", m_cell.getCols());
                    cell_json.put("row", m_cell.getRows());
                    cell_json.put("col_span", m_cell.getColSpan());
                    cell_json.put("row_span", m_cell.getRowSpan());

                    cell_json.put("cell_type", m_cell.getType());
                    Map<String, Object> versatilePropMap = m_cell.getVersatileProp();
                    if(versatilePropMap != null){
                        Map<String, Object> versatileProp = new HashMap<String, Object>(versatilePropMap);
                        versatileProp.put("stream_idx", m_cell.getStreamIdx());
                        versatileProp.put("auto_stream", m_cell.getAutoStream());
                        cell_json.put("versatile_prop", versatileProp);
                    }
                    cells_json.add(cell_json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Cells rejected by isSupportType, including folder cells, were never loaded, so they
            // are re-added unchanged from the original cell_list and the saved layout does not
            // lose them. They are appended after all loaded cells, regardless of their grid
            // position.
            if(mPrototype.containsKey("cell_list") && mPrototype.get("cell_list") instanceof ArrayList) {
                for (Object cell : ((ArrayList) mPrototype.get("cell_list"))) {
                    Map<String, Object> cellObj = (Map<String, Object>) cell;
                    try {
                        if(cellObj.containsKey("cell_type") && cellObj.get("cell_type") instanceof Integer){
                            if(!isSupportType((Integer) cellObj.get("cell_type"))) {
                                cells_json.add(cellObj);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            ArrayList<Map<String,Object>> view_list_json = new ArrayList<Map<String, Object>>();

            view_json.put("cell_list", cells_json);
            view_list_json.add(view_json);

            Map<String, Object> json = new HashMap<String, Object>();
            json.put("view_list", view_list_json);
            view_json_str = mGson.toJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view_json_str;
    }

    /**
     * The first cell whose versatile_prop contains is_folder decides the result. A non-boolean
     * value throws and is caught, which yields false.
     */
    public boolean isFolder(){
        try{
            if(mPrototype.containsKey("cell_list") && mPrototype.get("cell_list") instanceof ArrayList) {
                for (Object cell : ((ArrayList) mPrototype.get("cell_list"))) {
                    Map<String, Object> cellObj = (Map<String, Object>) cell;
                    if(cellObj.containsKey("versatile_prop") && cellObj.get("versatile_prop") instanceof Map){
                        if(((Map)cellObj.get("versatile_prop")).containsKey("is_folder")){
                            return (boolean)((Map)cellObj.get("versatile_prop")).get("is_folder");
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the parent_guid of the first cell whose versatile_prop holds one, or "" when none
     * does or when the value is not a String.
     */
    public String getParentGUID(){
        try{
            if(mPrototype.containsKey("cell_list") && mPrototype.get("cell_list") instanceof ArrayList) {
                for (Object cell : ((ArrayList) mPrototype.get("cell_list"))) {
                    Map<String, Object> cellObj = (Map<String, Object>) cell;
                    if(cellObj.containsKey("versatile_prop") && cellObj.get("versatile_prop") instanceof Map){
                        if(((Map)cellObj.get("versatile_prop")).containsKey("parent_guid")){
                            return (String)((Map)cellObj.get("versatile_prop")).get("parent_guid");
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }
}
