package de.quavatra.smartcardreader.cardinterpreter;

import android.util.Log;

class FormattingHelper {

	/**
	 * Prefixes numbers with a "0", if less than 10
	 * 
	 * @return a string representing the given number with two digits
	 */
	public String makeTwoDigitStringFromInt(long number){
		String result = "";
		// The range check comes before the cast, so narrowing to int cannot cut off digits.
		// Out-of-range input is logged and gives an empty string.
		if(number >=0 && number <= 99){
			result = this.makeTwoDigitStringFromInt((int)number);
		}
		else{
			Log.e(this.getClass().getName(), "Number not a valid two-digit number");
		}
		return result;
	}
	
	/**
	 * Prefixes numbers with a "0", if less than 10
	 * 
	 * @return a string representing the given number with two digits
	 */
	public String makeTwoDigitStringFromInt(int number){
		String result = "";
		if(number >=0 && number <= 99){
			if(number < 10){
				result = "0" + String.valueOf(number);
			}
			else{
				result = String.valueOf(number);
			}
		}
		else{
			Log.e(this.getClass().getName(), "Number not a valid two-digit number");
		}
		return result;
	}
	
	/**
	 * 
	 * @param currencyValueAsLong A String representing the currency value as an Integer without separators, e.g. "1595" for 15.95EUR. Values <100 are allowed
	 * @return String representing the currency value with "." separator for cents.
	 * 		For values less than 100, a "0." is added to achieve a nicer layout
	 * 
	 */
	public String formatAsCurrency(String currencyValueAsLong){
		String result;
		if(currencyValueAsLong == null){
			result = "";
		}
		else{
			Long currencyAsLong = Long.parseLong(currencyValueAsLong);
			// The point goes before the last two characters, e.g. "1595" gives "15.95" and "-250"
			// gives "-2.50". Smaller values are padded, e.g. "7" gives "0.07" and "-5" gives
			// "-0.05". Text that is not a number makes parseLong throw NumberFormatException.
			if(Math.abs(currencyAsLong) >= 100){
				int length = currencyValueAsLong.length();
				result = currencyValueAsLong.substring(0, length-2) + "." + currencyValueAsLong.substring(length-2, length);
			}
			else{
				String sign = (currencyAsLong < 0) ? "-" : "";
				result = sign + "0." + this.makeTwoDigitStringFromInt(Math.abs(currencyAsLong));
			}
		}
		return result;
	}
}
