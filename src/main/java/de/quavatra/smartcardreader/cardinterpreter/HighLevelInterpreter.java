/*
 * Gives a single entry point that turns card data types into display strings. Each overload takes
 * the element's raw data or numeric value and hands it to one of its helpers. Codes go to
 * BaseDataLookup. Dates and times go to HighLevelTimeConverter, and TimeReal passes through
 * LowLevelTimeConverter first. Currency goes to FormattingHelper. Duration codes go to
 * InterpretingHelper. The constructor creates all helpers once, and the overloads reuse them.
 */
package de.quavatra.smartcardreader.cardinterpreter;

import de.quavatra.smartcardreader.backend.lima.LowLevelTimeConverter;
import de.quavatra.smartcardreader.backend.model.datatypes.DataType;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.CounterCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.CountryId;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateLong;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.DateReverse;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.EventType;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.Int;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.NetworkCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProfileCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.ProviderCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.RestrictCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.RestrictTime;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.StatusCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TariffCode;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeCompact;
import de.quavatra.smartcardreader.backend.model.datatypes.limamex.TimeReal;
import de.quavatra.smartcardreader.translator.LocalizingTranslator;

public class HighLevelInterpreter {

	private BaseDataLookup baseDataLookup;
	private LowLevelTimeConverter lowLevelTimeConverter;
	private HighLevelTimeConverter highLevelTimeConverter;
	private InterpretingHelper interpretingHelper;
	private FormattingHelper formattingHelper;
	
	
	/**
	 * The same translator is handed to both BaseDataLookup and InterpretingHelper, so code lookups
	 * and duration texts use one localization source.
	 */
	public HighLevelInterpreter(LocalizingTranslator translator){
		this.baseDataLookup = new BaseDataLookup(translator);
		this.lowLevelTimeConverter = new LowLevelTimeConverter();
		this.highLevelTimeConverter = new HighLevelTimeConverter();
		this.interpretingHelper = new InterpretingHelper(translator);
		this.formattingHelper = new FormattingHelper();
	}
	
	/**
	 * Java picks an overload by the static type of the argument. A CounterCode held in a DataType
	 * variable therefore ends up here and returns its raw data instead of its looked-up text.
	 */
	public String interpret(DataType dataType){
		return dataType.getData();
	}
	
	public String interpretAsCurrency(DataType dataType){
		// For example, data "1595" becomes "15.95", "5" becomes "0.05", and null data becomes an
		// empty string.
		return this.formattingHelper.formatAsCurrency(dataType.getData());
	}
	
	public String interpretAsPeriodicJourney(DataType dataType){
		// For example, value 196 splits into count 4 (196 & 63) and unit 3 (196 >> 6), giving
		// {0,0,0,4}. Each unit counts as 30 minutes, so the text reads 120, then the per resource,
		// then the plural minutes name.
		return this.interpretingHelper.getContractPeriodJourneysString((int)dataType.getValue());
	}

	public String interpretAsValidityDuration(DataType dataType){
		// For example, value 66 splits into count 2 and unit 1, giving {0,0,0,0} with weeks set to
		// 2, and reads "2" plus the weeks name. Value 0 gives the hyphens resource.
		return this.interpretingHelper.getLimaContractValidityDurationString((int)dataType.getValue());
	}

	public String interpret(CounterCode counterCode){
		return this.baseDataLookup.lookupCounterCode((int)counterCode.getValue());
	}
	
	public String interpret(CountryId countryId){
		// Gives lowercase hex without padding; for example, 250 becomes "fa".
		return Integer.toHexString((int) countryId.getValue());
	}
	
	public String interpret(DateCompact dc){
		// The data must be "yyyy-MM-dd" text. If it cannot be parsed, the converter logs the error
		// and returns null.
		return this.highLevelTimeConverter.formatIsoDate(dc.getData());
	}
	
	public String interpret(DateLong dl){
		return this.highLevelTimeConverter.formatIsoDate(dl.getData());
	}
	
	public String interpret(DateReverse dr){
		return this.highLevelTimeConverter.formatIsoDate(dr.getData());
	}
	
	public String interpret(EventType eventType){
		return this.baseDataLookup.lookupEventType((int)eventType.getValue());
	}
	
	public String interpret(Int i){
		// Sign-extends from the element's bit size. For example, size 8 and value 255 set the top
		// bit, so the result is "-1".
		return this.interpretingHelper.signedLongToString(i.getValue(), i.getSize());
	}
	
	public String interpret(NetworkCode networkCode){
		return this.baseDataLookup.lookupNetworkCode((int)networkCode.getValue());
	}
	
	public String interpret(ProfileCode profileCode){
		return this.baseDataLookup.lookupProfileCode((int)profileCode.getValue());
	}
	
	public String interpret(ProviderCode providerCode){
		return this.baseDataLookup.lookupProviderCode((int)providerCode.getValue());
	}
	
	public String interpret(RestrictCode restrictCode){
		return this.baseDataLookup.lookupRestrictCode((int)restrictCode.getValue());
	}
	
	public String interpret(RestrictTime restrictTime){
		return this.baseDataLookup.lookupRestrictTime((int)restrictTime.getValue());
	}
	
	public String interpret(StatusCode statusCode){
		return this.baseDataLookup.lookupStatusCode((int)statusCode.getValue());
	}
	
	public String interpret(TariffCode tariffCode){
		return this.baseDataLookup.lookupTariffCode((int)tariffCode.getValue());
	}
	
	public String interpret(TimeCompact timeCompact){
		return this.highLevelTimeConverter.formatIsoTime(timeCompact.getData());
	}
	
	public String interpret(TimeReal tr){
		// A two-step conversion: TimeReal becomes ISO "yyyy-MM-dd'T'HH:mm:ss" text, which is then
		// reformatted in the locale's date-time style. The result is null if that text cannot be
		// parsed.
		return this.highLevelTimeConverter.formatIsoDateTime(this.lowLevelTimeConverter.timeRealToIsoString(tr));
	}
}
