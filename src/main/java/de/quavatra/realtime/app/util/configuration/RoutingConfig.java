/*
 * Holds routing settings: a preview window in minutes, a door-to-door query switch and a count of
 * kept search histories. It also derives the preview window in milliseconds.
 */
package de.quavatra.realtime.app.util.configuration;

public class RoutingConfig implements ConfigEntity {
	private int previewWindowInMin;
	private boolean doorToDoorQueriesEnabled;
	private int numberOfSearchHistories;
	
	public int getPreviewWindowInMin() {
		return previewWindowInMin;
	}
	
	/**
	 * Multiplying by the long 60000L makes the product a long, so large minute values do not
	 * overflow int. For example, 30 minutes gives 1,800,000 ms.
	 */
	public long getPreviewWindowInMillis() {return previewWindowInMin * 60000L;}

	public void setPreviewWindowInMin(int previewWindowInMin) {
		this.previewWindowInMin = previewWindowInMin;
	}

	public boolean isDoorToDoorQueriesEnabled() {
		return doorToDoorQueriesEnabled;
	}

	public void setDoorToDoorQueriesEnabled(boolean doorToDoorQueriesEnabled) {
		this.doorToDoorQueriesEnabled = doorToDoorQueriesEnabled;
	}

	public int getNumberOfSearchHistories() {
		return numberOfSearchHistories;
	}

	public void setNumberOfSearchHistories(int numberOfSearchHistories) {
		this.numberOfSearchHistories = numberOfSearchHistories;
	}
}
