package de.quavatra.smartcardreader.cardinterpreter;

import android.util.Log;

import de.quavatra.smartcardreader.R;
import de.quavatra.smartcardreader.backend.lima.LowLevelTimeConverter;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeReal;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

import java.util.List;

/**
 * Builds display text for contract validity and duration codes, and finds the event linked to a
 * contract.
 */
public class InterpretingHelper {
	
	private LocalizingTranslator localizingTranslator;
	
	private LowLevelTimeConverter llTimeConverter = new LowLevelTimeConverter();
	private HighLevelTimeConverter hlTimeConverter = new HighLevelTimeConverter();
	private BaseDataLookup baseDataLookup;
	
	public InterpretingHelper(LocalizingTranslator localizingTranslator){
		this.localizingTranslator = localizingTranslator;
		this.baseDataLookup = new BaseDataLookup(localizingTranslator);
	}
	
	
	/**
	 * converts a long with n bits width to a String with signed representation of the represented value
	 *  
	 * @param value   value in int
	 * @param length  length of value in the data model
	 * @return value as signed string
	 */
	public String signedLongToString(long value, int length){
		String result;
		// The arithmetic shift fills with ones, so the mask covers bit length-1 and every bit
		// above it. If any of these is set, all bits from length upward become ones. For example,
		// with length 8 the value 254 gives -2, while 127 stays 127. Meant for lengths 1 to 63,
		// with the value already within length bits.
		long mask = 0x8000000000000000L >> (64 - length);
		if((value & mask) != 0){
			result = String.valueOf((0xFFFFFFFFFFFFFFFFL << length) | value);
		}
		else{
			result = String.valueOf(value);
		}
		return result;
	}
	
	
	/**
	 * Ermittelt den Beginn der Gueltigkeit eines Contracts:
	 * - Gueltigkeitsdauer in Minuten und verknuepftes Event vorhanden:
	 * 		Zeitstempel der ersten Transaktion des Events
	 * - sonst: aus Contract.validFrom
	 * 
	 * @param contract			Contract
	 * @param linkedEvent		mit dem Contract verknuepftes Event, darf null sein
	 * @return String mit dem Beginn-Zeitpunkt; null bei Fehler
	 */
	public String getContractValidFromString(Contract contract, Event linkedEvent){
		String result;
		int[] durationComponents = this.getLimaContractValidityDurationCode((int) contract.getContractValidityDuration().getValue());
		// Index 3 is the 30-minute unit, which also covers a one-day code after conversion.
		if(durationComponents[3] > 0){
			//duration in minutes: starts with the first transaction
			TimeReal firstTransactionTime = null;
			if(linkedEvent != null){
				firstTransactionTime = linkedEvent.getEventFirstDateTimeStamp();
			}
			if(firstTransactionTime != null){
				result = hlTimeConverter.formatIsoDateTime(llTimeConverter.timeRealToIsoString(firstTransactionTime));
			}
			else{
				Log.e(this.getClass().getName(), "No event found for contract");
				// Without an event time, only the start date is shown, with no time of day.
				result = hlTimeConverter.formatIsoDate(contract.getContractValidityStartDate().getData());
			}
		}
		else{
			result = hlTimeConverter.formatIsoDate(contract.getContractValidityStartDate().getData());
		}
		return result;
		
	}
	
	/**
	 * @param linkedEvent find valid types with getLinkedEventOfContract()
	 * @return "--" if there is no linked event or no start date,
	 * 			formatted String of first transaction time + duration for durations in minutes,
	 * 			formatted String of start date + duration else
	 */
	public String getContractValidUntilString(Contract contract, Event linkedEvent){
		String result;
		if(linkedEvent != null){
			int[] durationComponents = this.getLimaContractValidityDurationCode((int) contract.getContractValidityDuration().getValue());
			if(durationComponents[3] > 0){
				// Minute durations count from the event's first time stamp, so the event must
				// carry one.
				result = hlTimeConverter.addDateTime(llTimeConverter.timeRealToIsoString(linkedEvent.getEventFirstDateTimeStamp()), durationComponents);
			}
			else{
				// A raw start date of 0 means none is set.
				if((int)contract.getContractValidityStartDate().getValue() == 0){
					//no start date set, no interval added
					result = localizingTranslator.getLocalizedString(R.string.hyphens);
				}
				else{
					result = hlTimeConverter.addDate(contract.getContractValidityStartDate().getData(), durationComponents);
				}
			}
		}
		else{
			result = localizingTranslator.getLocalizedString(R.string.hyphens);
		}
		return result;
	}
	
	/**
	 * find event in eventslist with contract number as first contract used.
	 * 
	 * @param eventlist The eventlist
	 * @param contractNumber number of the contract, starting with 1
	 * @return Event with latest timestamp or null if no suitable event was found.
	 */
	public Event getLinkedEventOfContract(List<Event> eventlist, int contractNumber){
		Event result = null;
		for(Event currentEvent : eventlist){
			// The contracts-used value is a bit mask: contract n matches only when bit n-1 alone
			// is set, e.g. contract 3 needs the value 4. An event naming several contracts, such
			// as 5, matches none of them.
			if(currentEvent.getEventFirstContractsUsed().getValue() == (long) Math.pow(2,contractNumber-1)){
				//current contract number found
				if(result == null || hlTimeConverter.compareDates(llTimeConverter.timeRealToIsoString(currentEvent.getEventFirstDateTimeStamp()), llTimeConverter.timeRealToIsoString(result.getEventFirstDateTimeStamp())) == 1){
					// no linked event yet or current event is newer
					result = currentEvent;
				}
			}
			
		}
		return result;
	}
	
	/**
	 * 
	 * @param validityDurationCode	duration code with the time unit above the lower 6 bits and the count in the lower 6 bits
	 * @return a string describing the duration code, "--" if 0
	 */
	public String getLimaContractValidityDurationString(int validityDurationCode){
		String result;
		if(validityDurationCode == 0){
			result = localizingTranslator.getLocalizedString(R.string.hyphens);
		}
		else{
			int[] array = this.getLimaContractValidityDurationCode(validityDurationCode);
			// For the 30-minute unit the count comes back in minutes. A one-day code of 129
			// becomes {0,0,0,3}, so the text is 90 followed by the minutes name.
			int i = this.getDurationFromDurationCode(array);
			result = (String.valueOf(i) + " " + this.baseDataLookup.lookupIntervalName(array));
		}
		return result;
	}
	
	public String getContractPeriodJourneysString(int periodJourneysDurationCode){
		String result;
		// Code 0 is not special-cased here: it gives a count of 0 and the unknown interval text.
		int[] array = this.getLimaContractValidityDurationCode(periodJourneysDurationCode);
		int i = this.getDurationFromDurationCode(array);
		
		result = String.valueOf(i) + " " + localizingTranslator.getLocalizedString(R.string.per);
		result += " " + this.baseDataLookup.lookupIntervalName(array);
		
		return result;
	}
	
	/**
	 * Converts the duration code to the array of duration specifiers.
	 *  
	 * @param intervalComponents duration code with the time unit above the lower 6 bits and the count in the lower 6 bits
	 * @return Resultarray mit (Monate, Wochen, Tage, Minuten)
	 */
	public int[] getLimaContractValidityDurationCode(int intervalComponents){
		// {Monate, Wochen, Tage, Minuten}
		int multiplier = intervalComponents & 0x0000003F;
		// The low 6 bits hold the count 0 to 63 and the bits above hold the unit. For example, 66
		// is unit 1 with count 2, giving {0,2,0,0}. Units above 3 and negative codes leave all
		// entries 0.
		int mapKey = intervalComponents >> 6;
		
		// a duration of one day is treated as three 30-minute units
		if(mapKey == 2 && multiplier == 1){
			// Only exactly one day is converted; two days stay in the days slot.
			mapKey = 3;
			multiplier = 3;
		}
		
		int[] result = new int[4];
		switch(mapKey){
			case 0: result[0] = multiplier;break;
			case 1: result[1] = multiplier;break;
			case 2: result[2] = multiplier;break;
			case 3: result[3] = multiplier;break;
		}

		return result;
	}
	
	/**
	 * Only the first positive entry counts. The 30-minute unit is returned in minutes, e.g.
	 * {0,0,0,3} gives 90. An all-zero array gives 0.
	 */
	private int getDurationFromDurationCode(int[] durationComponentsArray){
		int result = 0;
		for(int i=0; i<durationComponentsArray.length;i++){
			if(durationComponentsArray[i] > 0){
				if (i == 3){
					result = durationComponentsArray[i] * 30;
				}
				else{
					result = durationComponentsArray[i];
				}
				break;
			}
		}
		return result;
	}
}
