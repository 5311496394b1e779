/*
 * Holds two width and height pairs, one for the screen and one for the capture, as public final
 * ints. Equality, hashing and the text form all use all four values.
 */
package com.dalvomex.gdremote;

/**
 * Screen size and capture size of a native screen capture session.
 */
public final class CaptureGeometry {
    public final int screenW;
    public final int screenH;
    public final int captureW;
    public final int captureH;

    public CaptureGeometry(int screenW, int screenH, int captureW, int captureH) {
        this.screenW = screenW;
        this.screenH = screenH;
        this.captureW = captureW;
        this.captureH = captureH;
    }

    /**
     * Two instances are equal only when all four sizes match field by field; instanceof also makes
     * a null argument unequal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CaptureGeometry)) {
            return false;
        }
        CaptureGeometry geometry = (CaptureGeometry) o;
        if (screenW != geometry.screenW) {
            return false;
        }
        if (screenH != geometry.screenH) {
            return false;
        }
        if (captureW != geometry.captureW) {
            return false;
        }
        return captureH == geometry.captureH;
    }

    /**
     * Folds the fields in declaration order with multiplier 31, and large sizes wrap silently on
     * int overflow. For example, 1080, 2400, 540, 1200 gives ((1080*31+2400)*31+540)*31+1200 =
     * 34498620.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(screenW) * 31;
        result = (Integer.hashCode(screenH) + result) * 31;
        result = (Integer.hashCode(captureW) + result) * 31;
        return Integer.hashCode(captureH) + result;
    }

    @Override
    public final String toString() {
        return "CaptureGeometry(screenW=" + screenW + ", screenH=" + screenH + ", captureW=" + captureW + ", captureH=" + captureH + ")";
    }
}
