package de.quavatra.realtime.app.viewmodel;

import de.quavatra.realtime.app.R;

/**
 * Holds all the relevant attributes to bind a ViewHolder that displays
 * additional informations for a list of items (footer)
 */
public class FooterAttributes extends BaseAttributes {
    public static final int FOOTER_TYPE = R.id.footer_type;

    /**
     * Defines the visibility of the footers progress bar
     */
    public final boolean isProgressBarVisible;
    /**
     * Defines the visibility of the footers retry button
     */
    public final boolean isRetryButtonVisible;
    /**
     * Defines the status text of the footer
     */
    public final String statusText;

    /**
     * Creates a new instance of this class
     *
     * @param statusText           The displayed status text
     * @param isProgressBarVisible The visibility of the progress bar
     * @param isRetryButtonVisible The visibility of the retry button
     */
    public FooterAttributes(String statusText, boolean isProgressBarVisible, boolean isRetryButtonVisible) {
        // A footer built without an id gets NO_ID.
        this(NO_ID, statusText, isProgressBarVisible, isRetryButtonVisible);
    }

    /**
     * Creates a new instance of this class
     *
     * @param id                   The id of the footer item
     * @param statusText           The displayed status text
     * @param isProgressBarVisible The visibility of the progress bar
     * @param isRetryButtonVisible The visibility of the retry button
     */
    public FooterAttributes(long id, String statusText, boolean isProgressBarVisible, boolean isRetryButtonVisible) {
        super(FOOTER_TYPE, id);
        this.statusText = statusText;
        this.isProgressBarVisible = isProgressBarVisible;
        this.isRetryButtonVisible = isRetryButtonVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Identity is checked first. After that, a footer with null statusText is unequal to
        // everything, including another footer with null text.
        if (statusText == null || o == null || getClass() != o.getClass()) {
            return false;
        }

        FooterAttributes that = (FooterAttributes) o;

        // id and itemType are not compared. Two footers with different ids but the same text and
        // flags are equal.
        return isProgressBarVisible == that.isProgressBarVisible &&
                isRetryButtonVisible == that.isRetryButtonVisible &&
                statusText.equals(that.statusText);

    }

    @Override
    public int hashCode() {
        // -1 stands in for null text so hashCode does not throw. For example, null text with retry
        // true and progress false gives (-1*31+1)*31+0 = -930.
        int result = statusText == null ? -1 : statusText.hashCode();
        result = 31 * result + (isRetryButtonVisible ? 1 : 0);
        result = 31 * result + (isProgressBarVisible ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the retry flag before the progress flag, the reverse of the constructor order.
        return "FooterAttributes{ " + statusText + ",\t" + isRetryButtonVisible + ",\t" + isProgressBarVisible + "}";
    }

}
