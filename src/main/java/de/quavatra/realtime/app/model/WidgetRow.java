package de.quavatra.realtime.app.model;

/**
 * One row of a widget list with primary and secondary information, icon text, info icon visibility, row type and an
 * optional tag.
 */
public class WidgetRow {

	public static enum RowType {
		HEADER,
		BODY,
		FOOTER
	};

	private String primaryInfo;
	private String secondaryInfo;
	private String iconText;
	/**
	 * False until set, so the info icon starts hidden.
	 */
	private boolean infoIconVisibility;
	/**
	 * Null until setType is called.
	 */
	private RowType type;
	/**
	 * Any caller data. This class never reads it.
	 */
	private Object tag;

	public String getSecondaryInfo() {
		return secondaryInfo;
	}

	public void setSecondaryInfo(String secondaryInfo) {
		this.secondaryInfo = secondaryInfo;
	}

	public String getPrimaryInfo() {
		return primaryInfo;
	}

	public void setPrimaryInfo(String primaryInfo) {
		this.primaryInfo = primaryInfo;
	}

	public String getIconText() {
		return iconText;
	}

	public void setIconText(String iconText) {
		this.iconText = iconText;
	}

	/**
	 * @return true if the information icon is visible
	 */
	public boolean isInfoIconVisible() {
		return infoIconVisibility;
	}

	public void setInfoIconVisibility(boolean infoIconVisibility) {
		this.infoIconVisibility = infoIconVisibility;
	}

	public RowType getType() {
		return type;
	}

	public void setType(RowType type) {
		this.type = type;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

}
