/*
 * A selectable piece: its drawable, its index, and a direction the constructor leaves at zero.
 */
package entity;

import android.graphics.drawable.Drawable;

public final class PieceChoice {

    public Drawable drawable;
    public int index, direction;

    public PieceChoice(Drawable drawable, int index) {
        this.drawable = drawable; this.index = index;
    }
}
