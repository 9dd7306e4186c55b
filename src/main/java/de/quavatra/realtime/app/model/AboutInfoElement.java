package de.quavatra.realtime.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the about and licence screens: a name, a text (HTML), the name of a drawable shown
 * as its logo and a URL the logo opens. Gson reads lists of these from the raw JSON files, whose
 * keys are the field names: "name", "text", "imageName" and "url".
 */
public class AboutInfoElement implements Parcelable {

    public static final Creator<AboutInfoElement> CREATOR = new Creator<AboutInfoElement>() {
        @Override
        public AboutInfoElement createFromParcel(Parcel in) {
            return new AboutInfoElement(in);
        }

        @Override
        public AboutInfoElement[] newArray(int size) {
            return new AboutInfoElement[size];
        }
    };

    private String name;
    private String text;
    private String imageName;
    private String url;

    public AboutInfoElement() {
    }

    private AboutInfoElement(Parcel in) {
        // Reads in the order writeToParcel wrote.
        this.name = in.readString();
        this.text = in.readString();
        this.imageName = in.readString();
        this.url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(text);
        dest.writeString(imageName);
        dest.writeString(url);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the HTML text of the entry
     */
    public String getText() {
        return text;
    }

    /**
     * @return the name of the drawable shown as logo
     */
    public String getImageName() {
        return imageName;
    }

    public String getUrl() {
        return url;
    }
}
