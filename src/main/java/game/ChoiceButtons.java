/*
 * Screen rectangles of the forward and backward direction buttons; a test taps backward's centre.
 */
package game;

import android.graphics.RectF;

public final class ChoiceButtons {

    public RectF forward, backward;
}
