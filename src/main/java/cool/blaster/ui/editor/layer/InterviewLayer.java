/*
 * Shows a question line near the top of the layer, chosen from the current playback position. When
 * the timeline list is null or empty, no text view is built and setCurrentPosition does nothing.
 */
package cool.blaster.ui.editor.layer;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cool.blaster.R;
import cool.blaster.api.data.VideoTimeline;
import cool.blaster.app.IdeasController;
import cool.blaster.app.Layer;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;

import java.util.ArrayList;

public class InterviewLayer extends Layer {
    private final TextView questionView;
    private final ArrayList<VideoTimeline> timeLines;

    /**
     * timeLines is kept as given, so changes made to it later by the caller show up in the next
     * lookup.
     */
    public InterviewLayer(FrameLayout backLayout, @Nullable ArrayList<VideoTimeline> timeLines) {
        super(backLayout, false);
        this.timeLines = timeLines;
        if (timeLines == null || timeLines.size() == 0) {
            questionView = null;
            return;
        }
        questionView = new TextView(getContext());
        questionView.setGravity(Gravity.CENTER);
        questionView.setTextSize(25);
        questionView.setTextColor(Color.WHITE);
        questionView.setPadding(0, dp(10), 0, dp(10));
        ViewExtensionsKt.setShadow(questionView, 10, 0, 0, ExKt.getColor(R.color.black30));
        ViewExtensionsKt.fontGoogleSansMedium(questionView);
        // Full width, wrapped height, 50dp side margins and a 56dp top margin.
        addView(questionView, new FrameLayout.LayoutParams(-1, -2,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP,
                dp(50), dp(56), dp(50), 0));
    }

    /**
     * Scans the timelines in order, and the first whose range holds the position sets the text.
     * Start and finish are scaled by 1000 to compare with the position. For example, start 2 and
     * finish 5 match positions 2000 through 4999. If nothing matches, the previous text stays.
     */
    public void setCurrentPosition(long currentPosition) {
        if (questionView == null) {
            return;
        }
        for (int i = 0; i < timeLines.size(); i++) {
            VideoTimeline timeLine = timeLines.get(i);
            if (currentPosition >= timeLine.getStart() * 1000 && currentPosition < timeLine.getFinish() * 1000) {
                questionView.setText(IdeasController.INSTANCE.getIdeaById((int) timeLine.getId()));
                return;
            }
        }
    }
}
