/*
 * Draws a round colour swatch centred in the view: a filled disc of a solid colour or a two-colour
 * gradient. When unselected, a larger shadowed disc in a caller-chosen outline colour shows as a
 * ring behind the fill. When selected, that disc is dropped and a white stroked ring with a shadow
 * is drawn over everything. setColor and setGradient store the fill and outline colour and then go
 * through toggleSelected, which sets the outline paint and calls invalidate so onDraw repaints
 * from the new state.
 */
package cool.blaster.ui.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import cool.blaster.R;
import cool.blaster.app.Layer;
import cool.blaster.util.ExKt;

public class ColorView extends View {
    /**
     * Diameters in pixels. The 25dp outline disc sits under the 22dp fill, so (25 - 22) / 2 =
     * 1.5dp of it shows on each side. The 29dp selection ring encloses both.
     */
    private static final float FULL_SIZE = Layer.dpFloat(29);
    private static final float OUTLINE_SIZE = Layer.dpFloat(25);
    private static final float MAIN_SIZE = Layer.dpFloat(22);
    private static final float STROKE_SIZE = Layer.dpFloat(2);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isSelected = false;
    /**
     * Kept so toggleSelected can restore it when selection is cleared; the initial 0 is fully
     * transparent ARGB.
     */
    private int outlineColor = 0;
    /**
     * Shared by every instance. Stroke style draws only a ring, so the fill stays visible inside
     * it.
     */
    private static final Paint SELECTED_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        SELECTED_PAINT.setColor(Color.WHITE);
        SELECTED_PAINT.setStrokeWidth(STROKE_SIZE);
        SELECTED_PAINT.setStyle(Paint.Style.STROKE);
        ExKt.setShadow(SELECTED_PAINT,4, 0, Layer.dpFloat(2), ExKt.getColor(R.color.black40));
    }

    public ColorView(Context context) {
        super(context);
        ExKt.setShadow(outlinePaint,4, 0, Layer.dpFloat(2), ExKt.getColor(R.color.black40));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = canvas.save();
        if (!isSelected) {
            // Each shape is drawn at the origin after a translate that centres its square bounds,
            // e.g. a 100px view with a 50px outline translates by 25px.
            canvas.translate((float) getMeasuredWidth() / 2.0f - OUTLINE_SIZE / 2.0f, (float) getMeasuredHeight() / 2.0f - OUTLINE_SIZE / 2.0f);
            canvas.drawOval(0, 0, OUTLINE_SIZE, OUTLINE_SIZE, outlinePaint);
            // Restoring and saving again makes the fill's translate start from the original origin
            // instead of adding to the outline's offset.
            canvas.restoreToCount(count);
            count = canvas.save();
        }
        canvas.translate((float) getMeasuredWidth() / 2.0f - MAIN_SIZE / 2.0f, (float) getMeasuredHeight() / 2.0f - MAIN_SIZE / 2.0f);
        canvas.drawOval(0, 0, MAIN_SIZE, MAIN_SIZE, mainPaint);
        canvas.restoreToCount(count);
        canvas.save();
        canvas.rotate(-90);
        canvas.restore();
        // Drawn last, so the selection ring lies on top of the fill.
        if (isSelected) {
            count = canvas.save();
            canvas.translate((float) getMeasuredWidth() / 2.0f - FULL_SIZE / 2.0f, (float) getMeasuredHeight() / 2.0f - FULL_SIZE / 2.0f);
            canvas.drawOval(0, 0, FULL_SIZE, FULL_SIZE, SELECTED_PAINT);
            canvas.restoreToCount(count);
        }
    }

    public void setColor(int color, int outlineColor) {
        this.outlineColor = outlineColor;
        // A shader on a Paint overrides its plain colour, so any gradient left by setGradient has
        // to be cleared here.
        mainPaint.setShader(null);
        mainPaint.setColor(color);
        // Re-applying the current state pushes the new outline colour into outlinePaint and
        // triggers a redraw.
        toggleSelected(isSelected);
    }

    public void setGradient(int[] colors, int outlineColor) {
        // An empty array keeps the previous fill; a single colour falls back to a solid fill.
        if (colors.length == 0) return;
        if (colors.length == 1) {
            setColor(colors[0], outlineColor);
            return;
        }
        this.outlineColor = outlineColor;
        // The gradient runs diagonally across the MAIN_SIZE box in the translated fill
        // coordinates, so it spans the disc from top-left to bottom-right. Only the first two
        // colours are used.
        mainPaint.setShader(new LinearGradient(0, 0, MAIN_SIZE, MAIN_SIZE, colors[0], colors[1], Shader.TileMode.MIRROR));
        toggleSelected(isSelected);
    }

    public void toggleSelected(boolean selected) {
        isSelected = selected;
        if (!selected) {
            outlinePaint.setColor(outlineColor);
        } else {
            outlinePaint.setColor(Color.WHITE);
        }
        invalidate();
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
