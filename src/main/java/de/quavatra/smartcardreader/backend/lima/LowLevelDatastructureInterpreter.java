/*
 * Fills in the readable form of the fields of the card records: each interpret method passes its
 * record's fields, one after another, to one shared LowLevelDatatypeInterpreter, which stores a
 * string in each field. Fields that hold signed quantities, such as balances, amounts and SAM ids,
 * go through interpretSigned, which sign-extends by the field's bit size. The contract location
 * goes through interpretReverseBytes. The Contract method ends by calling the Counter method on
 * its nested counter. The methods return nothing; their results exist only in the fields they
 * write.
 */
package de.quavatra.smartcardreader.backend.lima;

import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Counter;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.EnvironmentAndHolder;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SelectApplication;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvDebit;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvHead;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.SvReload;

/**
 * 
 * The LowLevelDatastructureInterpreter provides default binding to be able to parse any
 * datastructures. It uses only the {@link LowLevelDatatypeInterpreter} to parse these
 * datastructures.
 * 
 * Most datastructures are defined as they used by LIMA and have the same fieldnames.
 *
 */
public class LowLevelDatastructureInterpreter {
	
	/**
	 * One datatype interpreter serves every record method of this instance, so all fields are
	 * converted through the same bit helper and time converter.
	 */
	private LowLevelDatatypeInterpreter datatypeInterpreter = new LowLevelDatatypeInterpreter();

	/*****************************)
	 * limaMEX / DABOX structures
	 ******************************/
	/**
	 * <p>
	 * EnvironmentAndHolder datastructures
	 * </p>
	 */
	public void
	interpret(final EnvironmentAndHolder environmentAndHolder) {
		// Java picks each interpret overload from the declared return type of the getter. A field
		// declared as one of the date or time types gets a converted string, and a plain DataType
		// gets its raw value in decimal.
		datatypeInterpreter.interpret(environmentAndHolder.getEnvVersionNumber());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvCountry());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvNetworkId());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvIssuerId());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvApplicationNumber());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvIssuingDate());
		datatypeInterpreter.interpret(environmentAndHolder.getEnvEndDate());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderBirthDate());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderCompany());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderIdNumber());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf1Code());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf1Date());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf2Code());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf2Date());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf3Code());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderProf3Date());
		datatypeInterpreter.interpret(environmentAndHolder.getHolderPadding());
	}

	/**
	 * <p>
	 * Contract datastructures
	 * </p>
	 */
	public void
	interpret(final Contract contract) {
		// Contract mixes all three kinds of conversion: plain interpret for most fields, byte
		// reversal for the location and sign extension for the sale SAM.
		datatypeInterpreter.interpret(contract.getContractVersionNumber());
		datatypeInterpreter.interpret(contract.getContractStatus());
		datatypeInterpreter.interpret(contract.getContractRfu());
		datatypeInterpreter.interpret(contract.getContractValidityStartDate());
		datatypeInterpreter.interpret(contract.getContractValidityDuration());
		datatypeInterpreter.interpret(contract.getContractNetworkId());
		datatypeInterpreter.interpret(contract.getContractProvider());
		datatypeInterpreter.interpret(contract.getContractModality());
		datatypeInterpreter.interpret(contract.getContractCounterCode());
		datatypeInterpreter.interpret(contract.getContractTariff());
		datatypeInterpreter.interpret(contract.getContractJourneyInterchanges());
		datatypeInterpreter.interpret(contract.getContractVehicleClassAllowed());
		datatypeInterpreter.interpret(contract.getContractRestrictTime());
		datatypeInterpreter.interpret(contract.getContractRestrictCode());
		datatypeInterpreter.interpret(contract.getContractPeriodJourneys());
		// The location is byte-reversed over its own size. For example, a 16-bit 0x1234 becomes
		// 0x3412 and is stored as "13330". A size that is not a multiple of 8 yields "0".
		datatypeInterpreter.interpretReverseBytes(contract.getContractLocation());
		datatypeInterpreter.interpret(contract.getContractSaleDate());
		// The value is sign-extended from its bit size, so a 32-bit 0xFFFFFFFE is stored as "-2",
		// while 0x7FFFFFFE stays positive.
		datatypeInterpreter.interpretSigned(contract.getContractSaleSam());
		datatypeInterpreter.interpret(contract.getContractSaleCounter());
		datatypeInterpreter.interpret(contract.getContractAuthKvc());
		datatypeInterpreter.interpret(contract.getContractAuthenticator());
		// The nested counter is filled in the same pass, so callers of the Contract method need
		// not also call the Counter method.
		interpret(contract.getContractCounter());
	}

	/**
	 * <p>
	 * Counter datastructure.
	 * </p>
	 */
	public void
	interpret(final Counter counter) {
		// The Counter method is reached from the Contract method and can also be called on its
		// own.
		datatypeInterpreter.interpret(counter.getCounterDate());
		datatypeInterpreter.interpret(counter.getCounterValue());
	}

	/**
	 * <p>
	 * Event datastructure
	 * </p>
	 */
	public void
	interpret(final Event event) {
		// No event field goes through interpretSigned or interpretReverseBytes, so a value with
		// its top bit set is not sign-extended here.
		datatypeInterpreter.interpret(event.getEventVersionNumber());
		datatypeInterpreter.interpret(event.getEventTransactionNumber());
		datatypeInterpreter.interpret(event.getEventTransactionType());
		datatypeInterpreter.interpret(event.getEventFirstNetworkID());
		datatypeInterpreter.interpret(event.getEventServiceProvider());
		datatypeInterpreter.interpret(event.getEventLocationId());
		datatypeInterpreter.interpret(event.getEventDateTimeStamp());
		datatypeInterpreter.interpret(event.getEventAmount());
		datatypeInterpreter.interpret(event.getEventFirstServiceProvider());
		datatypeInterpreter.interpret(event.getEventFirstLocationID());
		datatypeInterpreter.interpret(event.getEventFirstDateTimeStamp());
		datatypeInterpreter.interpret(event.getEventFirstPassengers());
		datatypeInterpreter.interpret(event.getEventFirstContractsUsed());
		datatypeInterpreter.interpret(event.getEventPadding());
	}

	/**
	 * <p>
	 * SvHead datastructure
	 * </p>
	 */
	public void
	interpret(final SvHead head) {
		datatypeInterpreter.interpret(head.getCurrentKvc());
		datatypeInterpreter.interpret(head.getCurrentTransactionNumber());
		// The balance is sign-extended from its size. For example, a 24-bit 0xFFFFF6 is stored as
		// "-10".
		datatypeInterpreter.interpretSigned(head.getCurrentBalance());
	}

	/**
	 * <p>
	 * SvReload datastructure
	 * </p>
	 */
	public void
	interpret(final SvReload reload) {
		datatypeInterpreter.interpret(reload.getLoadDate());
		datatypeInterpreter.interpret(reload.getLoadFree1());
		datatypeInterpreter.interpret(reload.getLoadKVC());
		datatypeInterpreter.interpret(reload.getLoadFree2());
		// Balance, amount and SAM id are signed here; for example, a 16-bit 0x8000 becomes
		// "-32768". The transaction numbers below stay unsigned.
		datatypeInterpreter.interpretSigned(reload.getLoadBalance());
		datatypeInterpreter.interpretSigned(reload.getLoadAmount());
		datatypeInterpreter.interpret(reload.getLoadTime());
		datatypeInterpreter.interpretSigned(reload.getLoadSamId());
		datatypeInterpreter.interpret(reload.getLoadSamTransactionNumber());
		datatypeInterpreter.interpret(reload.getLoadCardTransactionNumber());
	}

	/**
	 * <p>
	 * SvDebit datastructure
	 * </p>
	 */
	public void
	interpret(final SvDebit debit) {
		// The debit amount and balance are sign-extended; the other debit fields are written as
		// unsigned or converted values.
		datatypeInterpreter.interpretSigned(debit.getDebitAmount());
		datatypeInterpreter.interpret(debit.getDebitDate());
		datatypeInterpreter.interpret(debit.getDebitTime());
		datatypeInterpreter.interpret(debit.getDebitKVC());
		datatypeInterpreter.interpretSigned(debit.getDebitSamId());
		datatypeInterpreter.interpret(debit.getDebitSamTransactionNumber());
		datatypeInterpreter.interpretSigned(debit.getDebitBalance());
		datatypeInterpreter.interpret(debit.getDebitCardTransactionNumber());
	}

	/**
	 * Only the card number of the selected application is converted, and it is treated as signed.
	 * A card number whose top bit is set within its size is therefore stored as a negative string.
	 */
	public void
	interpret(final SelectApplication selectApplication) {
		datatypeInterpreter.interpretSigned(selectApplication.getCardNr());
	}
}
