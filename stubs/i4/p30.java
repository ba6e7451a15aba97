// Stand-in for the Google Mobile Ads SDK, which is not served here: a native ad's image; b is its Drawable.
package i4;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.nativead.NativeAd;

public final class p30 extends NativeAd.Image {

    public final Drawable b;

    public p30(Drawable b) {
        this.b = b;
    }
}
