/*
 * Holds widget settings: how many departures to show by default and whether to show a stop-point
 * indicator.
 */
package de.quavatra.realtime.app.util.configuration;

public class WidgetConfig implements ConfigEntity {
	private int defaultNumberOfDepartures;
	private boolean showStoppointIndicator;

	public int getDefaultNumberOfDepartures() {
		return defaultNumberOfDepartures;
	}

	public void setDefaultNumberOfDepartures(int defaultNumberOfDepartures) {
		this.defaultNumberOfDepartures = defaultNumberOfDepartures;
	}

	/**
	 * The accessor names add "Widget", so they differ from the field name showStoppointIndicator.
	 */
	public boolean getShowStoppointIndicatorWidget() {
		return showStoppointIndicator;
	}

	public void setShowStoppointIndicatorWidget(boolean showStoppointIndicator) {
		this.showStoppointIndicator = showStoppointIndicator;
	}
}
