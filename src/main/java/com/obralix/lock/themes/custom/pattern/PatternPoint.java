/*
 * A mutable integer grid coordinate with value equality, usable as a hash key and passable through
 * a Parcel. writeToParcel writes posX then posY. CREATOR rebuilds a point through the no-argument
 * constructor and readFromParcel.
 */
package com.obralix.lock.themes.custom.pattern;

import android.os.Parcel;
import android.os.Parcelable;

public class PatternPoint implements Parcelable {
    public int posX;
    public int posY;

    public PatternPoint() {
    }

    public PatternPoint(int x, int y) {
        posX = x;
        posY = y;
    }

    public PatternPoint(PatternPoint point) {
        posX = point.posX;
        posY = point.posY;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object input) {
        if (input instanceof PatternPoint) {
            PatternPoint other = (PatternPoint) input;
            return (posX == other.posX && posY == other.posY);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal points hash alike; for (1, 2) the result is
        // 32713 + 2 = 32715, and large values wrap in int arithmetic.
        return (posX * 32713) + posY;
    }

    /**
     * Must read in the same order writeToParcel wrote, posX before posY, or the coordinates come
     * back swapped.
     */
    public void readFromParcel(Parcel in) {
        posX = in.readInt();
        posY = in.readInt();
    }

    @Override
    public String toString() {
        return ("Point(" + posX + ", " + posY + ")");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(posX);
        out.writeInt(posY);
    }

    public static final Parcelable.Creator<PatternPoint> CREATOR
            = new Parcelable.Creator<PatternPoint>() {

        @Override
        public PatternPoint createFromParcel(Parcel in) {
            PatternPoint point = new PatternPoint();
            point.readFromParcel(in);
            return point;
        }

        @Override
        public PatternPoint[] newArray(int size) {
            return new PatternPoint[size];
        }
    };
}
