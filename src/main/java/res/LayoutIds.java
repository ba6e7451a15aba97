package res;

import com.artsoftgh.ghanaludo.R;

public final class LayoutIds {

    // 435234: the native ad shown with the game-over dialog
    public static int get(int key) {
        // Any other key gives 0, which is not a valid resource id.
        return key == 435234 ? R.layout.native_ad : 0;
    }
}
