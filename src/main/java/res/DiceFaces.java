/*
 * Dice face drawables in order, so drawableIds[value - 1] gives the face for a value.
 */
package res;

import com.artsoftgh.ghanaludo.R;

// the dice faces, 1 to 6
public final class DiceFaces {

    public static final int[] drawableIds = {R.drawable.dice_1, R.drawable.dice_2, R.drawable.dice_3, R.drawable.dice_4,
            R.drawable.dice_5, R.drawable.dice_6};
}
