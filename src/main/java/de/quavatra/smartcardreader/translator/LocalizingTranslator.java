/*
 * Resolves every string resource once, when it is constructed, and keeps the texts keyed by
 * resource id, so later lookups need no Context. It reads the fields of R.string by reflection,
 * and unknown ids fall back to the unknownValue text. As a Parcelable it carries the cached texts
 * themselves, so they stay in the language they were resolved in.
 */
package de.quavatra.smartcardreader.translator;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;

import de.quavatra.smartcardreader.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class LocalizingTranslator implements Parcelable {
    private SparseArray<String> localizedStrings = new SparseArray<>();

    public LocalizingTranslator(Context context){
        for (Field s : R.string.class.getDeclaredFields()) {
            if (Modifier.isStatic(s.getModifiers()) && !Modifier.isPrivate(s.getModifiers()) && s.getType().equals(int.class)) {
                try {
                    // getInt(null) works because the field is static; if one id fails, it is
                    // logged and left out.
                    int locId = s.getInt(null);
                    localizedStrings.put(locId, context.getString(locId));
                } catch (Exception e) {
                    Log.i(getClass().getName(), "Error putting String in localizedStrings" );
                }
            }
        }
    }

    //-------public methods-------------
    public String getLocalizedString (int id){
        // An unknown id yields the unknownValue text, or null if that string was not cached
        // either.
        return localizedStrings.get(id,localizedStrings.get(R.string.unknownValue));
    }

    //-------Parcelable methods---------
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the SparseArray with its type, and the Parcel constructor must read it
        // back with readValue.
        dest.writeValue(localizedStrings);
    }
    protected LocalizingTranslator(Parcel in) {
        localizedStrings = (SparseArray<String>) in.readValue(SparseArray.class.getClassLoader());
    }

    public static final Parcelable.Creator<LocalizingTranslator> CREATOR = new Parcelable.Creator<LocalizingTranslator>() {
        @Override
        public LocalizingTranslator createFromParcel(Parcel in) {
            return new LocalizingTranslator(in);
        }

        @Override
        public LocalizingTranslator[] newArray(int size) {
            return new LocalizingTranslator[size];
        }
    };

}
