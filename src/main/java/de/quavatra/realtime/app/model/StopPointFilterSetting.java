package de.quavatra.realtime.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.quavatra.realtime.app.third_party.AlphanumComparator;
import de.quavatra.realtime.app.util.HashUtils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * POJO that represents one line including destination/directory for one stop point.
 * 
 */
public class StopPointFilterSetting implements Parcelable, Serializable {
	/**
	 * Changing this breaks deserialization of previously serialized instances.
	 */
	private static final long serialVersionUID = -7027916758883549847L;

	/**
	 * Default comparator which compares lineName followed by destinationName.
	 */
	public final static NameDestinationComparator NAME_DESTINATION_COMPARATOR = new NameDestinationComparator();

	public static final Creator<StopPointFilterSetting> CREATOR = new Creator<StopPointFilterSetting>() {
		@Override
		public StopPointFilterSetting createFromParcel(Parcel in) {
			return new StopPointFilterSetting(in);
		}

		@Override
		public StopPointFilterSetting[] newArray(int size) {
			return new StopPointFilterSetting[size];
		}
	};

	/**
	 * Starts on. The public constructor never sets it, so new settings are always active.
	 */
	private boolean isOn = true;
	private String lineId = null;
	private String lineName = null;
	private String destinationText = null;
	private String stopId = null; // stopId for which this settings were made

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields must be written in the same order the Parcel constructor reads them. isOn goes as
		// an int, 1 for on and 0 for off.
		dest.writeInt(isOn ? 1 : 0);
		dest.writeString(lineId);
		dest.writeString(lineName);
		dest.writeString(destinationText);
		dest.writeString(stopId);
	}

	private StopPointFilterSetting(Parcel in) {
		// Reads in the order writeToParcel wrote. Any value other than 1 is read as off.
		this.isOn = in.readInt() == 1;
		this.lineId = in.readString();
		this.lineName = in.readString();
		this.destinationText = in.readString();
		this.stopId = in.readString();
	}

	public StopPointFilterSetting(String lineId, String lineName, String destinationText, String stopId) {
		this.lineId = lineId;
		this.lineName = lineName;
		this.destinationText = destinationText;
		this.stopId = stopId;
	}

	@Override
	public int hashCode() {
		// isOn is left out, so toggling setOn never changes the hash. Settings differing only in
		// isOn share a hash but are not equal.
		int hashCode = 17;
		hashCode = HashUtils.calcHashCode(hashCode, lineId);
		hashCode = HashUtils.calcHashCode(hashCode, lineName);
		hashCode = HashUtils.calcHashCode(hashCode, destinationText);
		hashCode = HashUtils.calcHashCode(hashCode, stopId);
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass rather than instanceof, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;

		return equalsImplementation(obj);
	}

	/**
	 * Implements equals method.
	 * 
	 * @param obj
	 *            object to compare with
	 * @return true if both objects equal
	 */
	protected boolean equalsImplementation(Object obj) {
		// The cast cannot fail because equals has already matched the exact class.
		StopPointFilterSetting other = (StopPointFilterSetting) obj;
		return this.isOn == other.isOn && equalsNullSafe(this.lineId, other.lineId)
				&& equalsNullSafe(this.lineName, other.lineName)
				&& equalsNullSafe(this.destinationText, other.destinationText)
				&& equalsNullSafe(this.stopId, other.stopId);
	}

	// fields may be null, so compare them without dereferencing null
	private static boolean equalsNullSafe(String left, String right) {
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * @return true if filter setting is activated: departures that correspond to this settings should be activated
	 */
	public boolean isOn() {
		return isOn;
	}

	public String getLineId() {
		return lineId;
	}

	public String getLineName() {
		return lineName;
	}

	public String getDestinationText() {
		return destinationText;
	}

	public String getStopId() {
		return stopId;
	}

	/**
	 * Set/change activity status of this filter setting: flag indicating if departure corresponding to this setting
	 * should be shown.
	 * 
	 * @param isOn
	 *            flag to set active state
	 */
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}

	@Override
	public String toString() {
		// Null fields are left out of the text rather than printed as null.
		return "StopPointFilterSetting [isOn=" + isOn + ", " + (lineId != null ? "lineId=" + lineId + ", " : "")
				+ (lineName != null ? "lineName=" + lineName + ", " : "")
				+ (destinationText != null ? "destinationText=" + destinationText + ", " : "")
				+ (stopId != null ? "stopId=" + stopId : "") + "]";
	}

	/**
	 * Default comparator which compares lineName followed by destinationName.
	 */
	public static class NameDestinationComparator implements Comparator<StopPointFilterSetting> {
		private NameDestinationComparator() {
			// constructor is private to force users to get comparator instance via constant
		}

		@Override
		public int compare(StopPointFilterSetting sfc1, StopPointFilterSetting sfc2) {
			AlphanumComparator comparator = new AlphanumComparator();
			// Compare full lineName of left object with one of right object (if different).
			// If lineNames are equal, then compare destination names instead.
			int resultOfNameCompare = comparator.compare(sfc1.lineName, sfc2.lineName);
			// Only lineName and destinationText take part. Settings for different stops or lineIds
			// can compare as 0 while equals is false.
			return resultOfNameCompare != 0 ? resultOfNameCompare : comparator.compare(sfc1.destinationText,
					sfc2.destinationText);
		}
	}

}
