package de.quavatra.smartcardreader.backend.lima;

import de.quavatra.smartcardreader.backend.model.datatypes.DataType;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateLong;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateReverse;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeReal;

/**
 * 
 * The LowLevelDatatypeInterpreter provides default binding of the limaMEX / generic datatypes
 * with the raw datasources of the smartcard.
 * 
 * The raw dump will be interpreted directly and set as a String into the associated data field
 * of the DataType.
 * 
 * The datatypes have a specific name, used for limaMEX in the DABOX language and also generic names for
 * generic smartcards.
 *
 */
public class LowLevelDatatypeInterpreter {

	/**
	 * Both helpers are owned by this instance. The time converter holds SimpleDateFormat fields,
	 * so one instance must not serve several threads at once.
	 */
	private LowLevelBitHelper llHelper = new LowLevelBitHelper();
	private LowLevelTimeConverter timeConverter = new LowLevelTimeConverter();

	/*****************************)
	 * limaMEX / DABOX datatypes
	 ******************************/
	/** <p>
	 * Interpret data with datatype DateCompact. This datatype contains the number of days since the
	 * date 1997-01-01.
	 * </p>
	 */
	public void
	interpret(final DateCompact dateCompact) {
		// e.g. a value of 31 gives "1997-02-01".
		dateCompact.setData(timeConverter.dateCompactToIsoString(dateCompact));
	}

	/**
	 * <p>
	 * Interpret data with datatype DateLong. This datatype consists of 4 bytes, where
	 * you will find the date in the following format in the least 4 bytes:
	 * (YYYYMMDD). A default date (1997-01-01) is given when the DateLong contains an unknown value (0x00000000).
	 * </p>
	 */
	public void
	interpret(final DateLong dateLong) {
		// e.g. a value of 0x19970315 gives "1997-03-15"; 0 gives the default "1997-01-01".
		dateLong.setData(timeConverter.dateLongToIsoString(dateLong));
	}

	/**
	 * <p>
	 * Interpret data with datatype DateReverse. This datatype contains the number of days
	 * relative to the date 1997-01-01, stored xor 0x3FFF.
	 * </p>
	 */
	public void
	interpret(final DateReverse dateReverse) {
		// e.g. a raw value of 0x3FFE gives 1 day, so "1997-01-02".
		dateReverse.setData(timeConverter.dateReverseToIsoString(dateReverse));
	}

	/**
	 * <p>
	 * Interpret data with datatype TimeCompact. This datatype contains the number of minutes elapsed
	 * since the start of the current day.
	 * </p>
	 */
	public void
	interpret(final TimeCompact timeCompact) {
		// e.g. a value of 605 gives "10:05:00".
		timeCompact.setData(timeConverter.timeCompactToIsoString(timeCompact));
	}

	/**
	 * <p>
	 * Interpret data with datatype TimeReal. This datatype contains the number of seconds elapsed
	 * since the 01/01/1997 00:00:00; the raw number is stored as it is.
	 * </p>
	 */
	public void
	interpret(final TimeReal timeReal) {
		// The seconds count is stored as decimal text; it is not turned into a date-time here.
		timeReal.setData(Long.toString(timeReal.getValue()));
	}

	/**
	 * <p>
	 * Converts the DataType with unsigned representation to signed long.
	 * </p>
	 */
	public void
	interpretSigned(final DataType data) {
		// e.g. a value of 0xFF with size 8 gives "-1", and 0x7F gives "127".
		data.setData(Long.toString(llHelper.unsignedToSigned(data.getValue(), data.getSize())));
	}

	/**
	 * <p>
	 * Reverses the byte order of the DataType value.
	 * </p>
	 */
	public void
	interpretReverseBytes(final DataType data) {
		// e.g. 0x1234 with size 16 becomes 0x3412, stored as "13330".
		data.setData(Long.toString(llHelper.reverseByteOrder(data.getValue(), data.getSize())));
	}

	/**************************
	 * generic datatypes
	 *************************/
	public void
	interpret(final DataType data) {
		// The raw value is written as unsigned decimal text, with no sign or byte-order handling.
		data.setData(Long.toString(data.getValue()));
	}
}
