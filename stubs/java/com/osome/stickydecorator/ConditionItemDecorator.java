// Stand-in for osome stickydecorator's ConditionItemDecorator (not served): gives room above and draws a decor over the items that meet a condition.
package com.osome.stickydecorator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ConditionItemDecorator extends RecyclerView.ItemDecoration {

    private final Condition condition;
    private final VerticalDrawableSectionDecor decor;

    public ConditionItemDecorator(Condition condition, VerticalDrawableSectionDecor decor) {
        this.condition = condition;
        this.decor = decor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && condition.isForDrawOver(position)) {
            outRect.top += decor.getSectionHeight(position) + decor.getSectionMarginTop();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && condition.isForDrawOver(position)) {
                decor.drawSection(c, parent, child, position);
            }
        }
    }

    public interface Condition {
        boolean isForDrawOver(int position);
    }
}
