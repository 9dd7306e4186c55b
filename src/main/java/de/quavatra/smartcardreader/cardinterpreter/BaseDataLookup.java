/*
 * Translates numeric codes read from a card into localized display text. Each lookup method
 * switches or branches on the code and fetches a string resource through the shared translator.
 * Any value without its own case falls back to the unknownValue resource. HighLevelInterpreter and
 * InterpretingHelper each build their own instance. The class keeps no state apart from the
 * translator, so the methods can be called in any order.
 */
package de.quavatra.smartcardreader.cardinterpreter;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

public class BaseDataLookup {

	/**
	 * Every lookup goes through this translator, so a null translator passed to the constructor
	 * shows up only on the first lookup, as a NullPointerException.
	 */
	private LocalizingTranslator translator;
	
	public BaseDataLookup(LocalizingTranslator translator){
		this.translator = translator;
	}
	
	/**
	 * Codes 2 and 3 share one resource, rfu. Negative codes, and codes of 4 or more, give
	 * unknownValue.
	 */
	public String lookupCounterCode(int counterCode){
		String result;
		switch(counterCode){
			case 0: result = this.translator.getLocalizedString(R.string.counterCode0);break;
			case 1: result = this.translator.getLocalizedString(R.string.counterCode1);break;
			case 2: result = this.translator.getLocalizedString(R.string.rfu);break;
			case 3: result = this.translator.getLocalizedString(R.string.rfu);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * Only the listed codes have their own text. Codes 5 and 6, like negative values and values
	 * above 12, fall through to unknownValue.
	 */
	public String lookupEventType(int eventType){
		String result;
		switch(eventType){
			case 0: result = this.translator.getLocalizedString(R.string.eventType0);break;
			case 1: result = this.translator.getLocalizedString(R.string.eventType1);break;
			case 2: result = this.translator.getLocalizedString(R.string.eventType2);break;
			case 3: result = this.translator.getLocalizedString(R.string.eventType3);break;
			case 4: result = this.translator.getLocalizedString(R.string.eventType4);break;
			case 7: result = this.translator.getLocalizedString(R.string.eventType7);break;
			case 8: result = this.translator.getLocalizedString(R.string.eventType8);break;
			case 9: result = this.translator.getLocalizedString(R.string.eventType9);break;
			case 10: result = this.translator.getLocalizedString(R.string.eventType10);break;
			case 11: result = this.translator.getLocalizedString(R.string.eventType11);break;
			case 12: result = this.translator.getLocalizedString(R.string.eventType12);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * Only code 1 is mapped. Every other value, including 0, returns unknownValue.
	 */
	public String lookupNetworkCode(int networkCode){
		String result;
		switch(networkCode){
			case 1: result = this.translator.getLocalizedString(R.string.networkCode1);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * 
	 * @param profileCode	Wert des Profilcodes
	 * @return String mit dem Profilcode oder dem Text fuer unbekannte Werte, falls nicht gefunden
	 */
	public String lookupProfileCode(int profileCode){
		String result;
		switch(profileCode){
			case 0: result = this.translator.getLocalizedString(R.string.profileCode0);break;
			case 2: result = this.translator.getLocalizedString(R.string.profileCode2);break;
			case 4: result = this.translator.getLocalizedString(R.string.profileCode4);break;
			case 5: result = this.translator.getLocalizedString(R.string.profileCode5);break;
			case 6: result = this.translator.getLocalizedString(R.string.profileCode6);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * Works like lookupNetworkCode: only code 1 has its own text.
	 */
	public String lookupProviderCode(int providerCode){
		String result;
		switch(providerCode){
			case 1: result = this.translator.getLocalizedString(R.string.providerCode1);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * 
	 * @param restrictCode		Wert des Beschraenkungs-Codes
	 * @return	String mit dem Beschraenkungscode oder dem Text fuer unbekannte Werte, falls nicht gefunden
	 */
	public String lookupRestrictCode(int restrictCode){
		String result;
		switch(restrictCode){
			case 0: result = this.translator.getLocalizedString(R.string.restrictCode0);break;
			default: result = this.translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * 
	 * @param restrictTime		Wert der Beschraenkungszeit
	 * @return	String mit der Beschraenkungszeit oder dem Text fuer unbekannte Werte, falls nicht gefunden
	 */
	public String lookupRestrictTime(int restrictTime){
		String result;
		switch(restrictTime){
			case 0: result = translator.getLocalizedString(R.string.restrictTime0);break;
			case 1: result = translator.getLocalizedString(R.string.restrictTime1);break;
			case 2: result = translator.getLocalizedString(R.string.restrictTime2);break;
			case 3: result = translator.getLocalizedString(R.string.restrictTime3);break;
			case 4: result = translator.getLocalizedString(R.string.restrictTime4);break;
			case 5: result = translator.getLocalizedString(R.string.restrictTime5);break;
			default: result = translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * The tested values are decimal forms of the hex suffixes in the resource names: 63 is 0x3F,
	 * 127 is 0x7F and 255 is 0xFF. For example, a status byte 0x7F arrives as 127 and returns
	 * statusCode7F.
	 */
	public String lookupStatusCode(int statusCode){
		if(statusCode == 0){
			return translator.getLocalizedString(R.string.statusCode0);
		}
		else if(statusCode == 1){
			return translator.getLocalizedString(R.string.statusCode1);
		}
		else if(statusCode == 3){
			return translator.getLocalizedString(R.string.statusCode3);
		}
		else if(statusCode == 63){
			return translator.getLocalizedString(R.string.statusCode3F);
		}
		else if(statusCode == 127){
			return translator.getLocalizedString(R.string.statusCode7F);
		}
		else if(statusCode == 255){
			return translator.getLocalizedString(R.string.statusCodeFF);
		}
		else{
			return translator.getLocalizedString(R.string.unknownValue);
		}
	}
	
	/**
	 * Only tariffs 2 and 3 are mapped. Codes 0 and 1 give unknownValue, like any other value.
	 */
	public String lookupTariffCode(int tariffCode){
		String result;
		if(tariffCode == 2){
			result = translator.getLocalizedString(R.string.tariffCode2);
		}
		else if (tariffCode == 3){
			result = translator.getLocalizedString(R.string.tariffCode3);
		}
		else{
			result = translator.getLocalizedString(R.string.unknownValue);
		}
		return result;
	}
	
	/**
	 * 
	 * @param durationComponentsArray	array representing the interval.
	 * 									array[0] contains month, 1 week, 2 day, 3 minute entries.
	 * 									Exactly one entry must be >0
	 * @return name of interval
	 */
	public String lookupIntervalName(int[] durationComponentsArray){
		// Scans the components in order and names the unit of the first entry that is at least 1.
		// A value of exactly 1 picks the singular form and a larger value the plural. Zero and
		// negative entries are skipped, and so is a positive entry at an index of 4 or more, since
		// the switch has no case for it. For example, {0,2,0,0} gives weeks. InterpretingHelper
		// turns a one-day code into {0,0,0,3}, which therefore reads as minutes in the plural.
		for(int i=0; i < durationComponentsArray.length; i++){
			if(durationComponentsArray[i] == 1){
				switch(i){
					case 0: return translator.getLocalizedString(R.string.month);
					case 1: return translator.getLocalizedString(R.string.week);
					case 2: return translator.getLocalizedString(R.string.day);
					case 3: return translator.getLocalizedString(R.string.minute);
				}
			}
			else if(durationComponentsArray[i] > 1){
				switch(i){
					case 0: return translator.getLocalizedString(R.string.months);
					case 1: return translator.getLocalizedString(R.string.weeks);
					case 2: return translator.getLocalizedString(R.string.days);
					case 3: return translator.getLocalizedString(R.string.minutes);
				}
			}
		}
		// Reached for an empty array or for an array with no positive entry in slots 0 to 3.
		return translator.getLocalizedString(R.string.unknownValue);
	}
}
