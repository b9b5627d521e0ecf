package com.cydevia.lagudadali;

/**
 * The attribute sets that views read by index, from res/values/attrs.xml.
 */
public final class Attrs {

    public static final class styleable {
        /** 0 fit flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
