/*
 * Response that carries only a version string and reports response type 3. Equality and hash code
 * depend on the exact class and the version alone.
 */
package de.quavatra.realtime.app.ura.response;

import de.quavatra.realtime.app.util.HashUtils;

public class UraBaseVersionResponse extends UraResponse {

	private static final long serialVersionUID = 7844652914530532991L;

	private String version;

	public UraBaseVersionResponse() {
		// Type code 3 marks this response kind; the copy constructor gets it through this().
		this.responseType = 3;

		this.version = null;
	}

	public UraBaseVersionResponse(UraBaseVersionResponse source) {
		this();
		// The copy holds the same String reference as the source.
		setVersion(source.getVersion());
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		// The hash starts at 17 and is folded with the version only, which matches
		// equalsImplementation comparing only the version.
		int result = 17;
		result = HashUtils.calcHashCode(result, getVersion());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			result = false;
		} else {
			result = equalsImplementation(obj);
		}
		
		return result;
	}

	protected boolean equalsImplementation(Object obj) {
		final UraBaseVersionResponse other = (UraBaseVersionResponse) obj;
		
		// Two null versions count as equal.
		if (getVersion() == null) {
			return other.getVersion() == null;
		}
		return getVersion().equals(other.getVersion());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The version part is left out when it is null.
		builder.append("UraBaseVersionResponse [responseType=")
		       .append(getResponseType())
			   .append((getVersion() != null) ? (", version=" + getVersion()) : "")
			   .append("]");
		
		return builder.toString();
	}

}
