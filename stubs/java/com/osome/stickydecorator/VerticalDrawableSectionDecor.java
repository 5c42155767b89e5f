// Stand-in for osome stickydecorator's VerticalDrawableSectionDecor (not served): draws a drawable in the space above an item.
package com.osome.stickydecorator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class VerticalDrawableSectionDecor {

    private final Rect viewBounds = new Rect();
    private final Rect decoratedBounds = new Rect();
    private final Rect sectionBounds = new Rect();

    protected abstract Drawable getDrawable(int position, Rect sectionBounds, View child);

    protected abstract int getSectionHeight(int position);

    protected int getSectionMarginTop() {
        return 0;
    }

    /** The band between the item's decorated top (plus the top margin) and the item's own top. */
    protected Rect getSectionBounds(RecyclerView parent, int position, Rect viewBounds, Rect decoratedBounds) {
        sectionBounds.set(viewBounds.left, decoratedBounds.top + getSectionMarginTop(), viewBounds.right, viewBounds.top);
        return sectionBounds;
    }

    void drawSection(Canvas c, RecyclerView parent, View child, int position) {
        parent.getDecoratedBoundsWithMargins(child, decoratedBounds);
        child.getDrawingRect(viewBounds);
        parent.offsetDescendantRectToMyCoords(child, viewBounds);
        Rect bounds = getSectionBounds(parent, position, viewBounds, decoratedBounds);
        Drawable drawable = getDrawable(position, bounds, child);
        if (drawable.getBounds().isEmpty()) drawable.setBounds(bounds);
        drawable.draw(c);
    }
}
