/*
 * Stand-in for Maps for Business (com.google.android.m4b.maps), which is served nowhere and would
 * need a map renderer on the device. This is a plain model without drawing, holding only what the
 * app calls, so that the map screens run.
 */
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a marker is made from. The anchor is the point of the icon, as fractions of its width and
 * height, that sits on the position (default: bottom centre).
 */
public final class MarkerOptions implements Parcelable {

    private static final int ICON_NONE = 0;
    private static final int ICON_BITMAP = 1;
    private static final int ICON_RESOURCE = 2;

    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    boolean flat;
    float rotation;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(position, flags);
        out.writeString(title);
        out.writeString(snippet);
        if (icon == null) {
            out.writeInt(ICON_NONE);
        } else if (icon.bitmap != null) {
            out.writeInt(ICON_BITMAP);
            out.writeParcelable(icon.bitmap, flags);
        } else {
            out.writeInt(ICON_RESOURCE);
            out.writeInt(icon.resourceId);
        }
        out.writeFloat(anchorU);
        out.writeFloat(anchorV);
        out.writeInt(flat ? 1 : 0);
        out.writeFloat(rotation);
    }

    public static final Parcelable.Creator<MarkerOptions> CREATOR = new Parcelable.Creator<MarkerOptions>() {
        @Override
        public MarkerOptions createFromParcel(Parcel in) {
            MarkerOptions options = new MarkerOptions();
            options.position = in.readParcelable(LatLng.class.getClassLoader());
            options.title = in.readString();
            options.snippet = in.readString();
            int iconKind = in.readInt();
            if (iconKind == ICON_BITMAP) {
                Bitmap bitmap = in.readParcelable(Bitmap.class.getClassLoader());
                options.icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            } else if (iconKind == ICON_RESOURCE) {
                options.icon = BitmapDescriptorFactory.fromResource(in.readInt());
            }
            options.anchorU = in.readFloat();
            options.anchorV = in.readFloat();
            options.flat = in.readInt() != 0;
            options.rotation = in.readFloat();
            return options;
        }

        @Override
        public MarkerOptions[] newArray(int size) {
            return new MarkerOptions[size];
        }
    };
}
