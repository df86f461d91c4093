package com.syridex.hikayate;

/**
 * The attribute sets that the app's custom views read.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class Styleables {
        /** Mode, height ratio, ratio parent and width ratio, at indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
