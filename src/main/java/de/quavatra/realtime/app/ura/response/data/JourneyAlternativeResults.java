package de.quavatra.realtime.app.ura.response.data;

/**
 * Alternatives to a journey the user follows, in the form of journey results.
 */
public class JourneyAlternativeResults extends JourneyResults {

}
