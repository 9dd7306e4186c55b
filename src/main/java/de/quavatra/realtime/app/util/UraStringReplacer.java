package de.quavatra.realtime.app.util;

import de.quavatra.realtime.app.ura.response.UraFlexibleMessageResponse;
import de.quavatra.realtime.app.ura.response.UraPredictionResponse;
import de.quavatra.realtime.app.ura.response.UraResponse;
import de.quavatra.realtime.app.ura.response.UraStopInformationResponse;
import de.quavatra.realtime.app.ura.response.data.UraResponseEntity;

import java.util.HashMap;

/**
 * This class provides functionality to replace occurrences of
 * one value in a string with a different value. 
 * The values that should be replaced and their replacements are defined in a HashMap&lt;String,String&gt;, 
 * each entry in the map describing the replacement for one value. 
 * All occurrences of the term which should be replaced in one string are replaced by the replacement value.
 * Case sensitive replacement is supported, e.g.
 * "POP!" will be replaced and "pop!" will not.
 */
public class UraStringReplacer {
	
	/**
	 * The HashMap containing the values to be replaced and their replacements.
	 */
	private HashMap<String, String> map = null;
	
	/**
	 * Constructor for UraStringReplacer.
	 * @param replacementMap the HashMap used for replacements
	 */
	public UraStringReplacer(HashMap<String, String> replacementMap) {
		
		// A null map becomes an empty map, so replaceOccurrences(String) then returns its input
		// unchanged.
		if (replacementMap != null) {
			// Stored by reference: later changes to the caller's map change the replacements.
			this.map = replacementMap;
		}
		else {
			this.map = new HashMap<String, String>();
		}
	}
	
	/**
	 * Replaces occurrences of text in the UraResponse based on the configuration of this object.
	 * @param response the UraResponse in which values are replaced
	 */
	public void replaceOccurrences(UraResponse response) {
		// Response types: 0 stop information, 1 prediction, 2 flexible message
		if (response.getResponseType() == UraResponse.STOP_INFORMATION_RESPONSE) {
			// The type code selects the cast. Any other type is left untouched.
			replaceOccurrencesInStopInformationResponse((UraStopInformationResponse) response);
		}
		else if (response.getResponseType() == UraResponse.PREDICTION_RESPONSE) {
			replaceOccurrencesInPredictionResponse((UraPredictionResponse) response);
		}
		else if (response.getResponseType() == UraResponse.FLEXIBLE_MESSAGE_RESPONSE) {
			replaceOccurrencesInFlexibleMessageResponse((UraFlexibleMessageResponse) response);
		}
	}
	
	/**
	 * In case the UraResponse is a UraStopInformationResponse or one of its subclasses, this method is called.
	 * @param response the <code>UraResponse</code> in which replacements take place
	 */
	public void replaceOccurrencesInStopInformationResponse(UraStopInformationResponse response) {
		if (response.getStopPointName() != null) {
			response.setStopPointName(this.replaceOccurrences(response.getStopPointName()));
		}
		if (response.getStopCode1() != null) {
			response.setStopCode1(this.replaceOccurrences(response.getStopCode1()));
		}
		if (response.getStopCode2() != null) {
			response.setStopCode2(this.replaceOccurrences(response.getStopCode2()));
		}
		if (response.getTowards() != null) {
			response.setTowards(this.replaceOccurrences(response.getTowards()));
		}
		if (response.getStopPointIndicator() != null) {
			response.setStopPointIndicator(this.replaceOccurrences(response.getStopPointIndicator()));
		}
	}
	
	/**
	 * In case the UraResponse is a UraPredictionResponse or one of its subclasses, this method is called.
	 * @param response the <code>UraResponse</code> in which replacements take place
	 */
	public void replaceOccurrencesInPredictionResponse(UraPredictionResponse response) {
		
		// Prediction responses carry the stop fields as well, so those are replaced first.
		this.replaceOccurrencesInStopInformationResponse(response);
		if (response.getLineName() != null) {
			response.setLineName(this.replaceOccurrences(response.getLineName()));
		}
		if (response.getDestinationText() != null) {
			response.setDestinationText(this.replaceOccurrences(response.getDestinationText()));
		}
		if (response.getDestinationName() != null) {
			response.setDestinationName(this.replaceOccurrences(response.getDestinationName()));
		}
		if (response.getRegistrationNumber() != null) {
			response.setRegistrationNumber(this.replaceOccurrences(response.getRegistrationNumber()));
		}
	}
	
	/**
	 * In case the UraResponse is a UraFlexibleMessageResponse or one of its subclasses, this method is called.
	 * @param response the <code>UraResponse</code> in which replacements take place
	 */
	public void replaceOccurrencesInFlexibleMessageResponse(UraFlexibleMessageResponse response) {
		// Flexible messages also carry the stop fields, which are replaced first.
		this.replaceOccurrencesInStopInformationResponse(response);
		if (response.getMessageText() != null) {
			response.setMessageText(this.replaceOccurrences(response.getMessageText()));
		}
	}
	
	/**
	 * This method does nothing.
	 * @param response the <code>UraResponseEntity</code>
	 */
	public void replaceOccurrences(UraResponseEntity response) {
		//nothing to be done
	}
	
	/**
	 * This method replaces occurrences in a given String.
	 * @param source, the String in which occurrences are replaced
	 * @return the String result after the replacements
	 */
	public String replaceOccurrences(String source) {
		
		// Keys are applied in HashMap iteration order, which is unspecified. With {"A"->"B",
		// "B"->"C"}, the input "A" can yield "B" or "C". Callers pass only non-null sources.
		for (String key : this.map.keySet()) {
			// String.replace swaps every literal, case-sensitive occurrence, with no regular
			// expressions.
			source = source.replace(key, this.map.get(key));
		}

		return source;
	}
}
