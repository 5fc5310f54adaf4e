package com.quaveza.bestsoundeffects;

/**
 * The attribute arrays that custom views read.
 */
final class AttrResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
