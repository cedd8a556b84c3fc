// Stand-in for Google Mobile Ads' banner view (com.google.android.gms:play-services-ads, not on
// Maven Central). The stand-in ad network never has an ad: this is a plain, empty View that takes
// no room unless the layout gives it a fixed size.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // an unfilled banner has no content: wrap_content is 0 x 0
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
