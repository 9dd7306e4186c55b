/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a polyline is made from: its points in order, the width in pixels and the ARGB color.
 */
public final class PolylineOptions implements Parcelable {

    final List<LatLng> points = new ArrayList<LatLng>();
    float width = 10.0f;
    int color = Color.BLACK;

    public PolylineOptions() {
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(points);
        out.writeFloat(width);
        out.writeInt(color);
    }

    public static final Parcelable.Creator<PolylineOptions> CREATOR = new Parcelable.Creator<PolylineOptions>() {
        @Override
        public PolylineOptions createFromParcel(Parcel in) {
            PolylineOptions options = new PolylineOptions();
            in.readTypedList(options.points, LatLng.CREATOR);
            options.width = in.readFloat();
            options.color = in.readInt();
            return options;
        }

        @Override
        public PolylineOptions[] newArray(int size) {
            return new PolylineOptions[size];
        }
    };
}
