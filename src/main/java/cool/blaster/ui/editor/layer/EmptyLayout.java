/*
 * Layer with no content of its own; it only hands the back layout to Layer.
 */
package cool.blaster.ui.editor.layer;

import cool.blaster.app.Layer;
import cool.blaster.ui.widget.FrameLayout;

public class EmptyLayout extends Layer {
    public EmptyLayout(FrameLayout backLayout) {
        super(backLayout);
    }
}
