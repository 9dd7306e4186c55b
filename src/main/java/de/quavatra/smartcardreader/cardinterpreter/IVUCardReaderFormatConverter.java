/*
 * Fills the text data of the environment-and-holder fields in a card data model with the decimal
 * form of each field's numeric value. The model is changed in place and nothing is returned. The
 * work runs through read, which passes the model's environment-and-holder structure to the private
 * conversion method.
 */
package de.quavatra.smartcardreader.cardinterpreter;

import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Contract;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.EnvironmentAndHolder;
import de.quavatra.smartcardreader.backend.model.datastructures.lima.Event;

public class IVUCardReaderFormatConverter {

	/**
	 * The model must already hold its environment-and-holder structure. Otherwise the getter calls
	 * inside readEnvironmentAndHolder throw a NullPointerException.
	 */
	public void read(LimaSmartCardDataModel datamodel) {
		
		readEnvironmentAndHolder(datamodel.getEnvironmentAndHolder());
		for(Event event : datamodel.getEventLogs()) {
		}
		for(Contract contract : datamodel.getContracts()) {
		}
		datamodel.getSvHead();
		datamodel.getSvReload();
		datamodel.getSvDebit();
	}
	
	/**
	 * Each line reads a field's value and writes String.valueOf of it back as that field's data,
	 * overwriting any earlier data. Date and code fields get plain decimal digits too, with no
	 * formatting or lookup. For example, a value of 42 becomes "42".
	 */
	private void readEnvironmentAndHolder(EnvironmentAndHolder environmentAndHolder) {
		environmentAndHolder.getEnvVersionNumber().setData(String.valueOf(environmentAndHolder.getEnvVersionNumber().getValue()));
		environmentAndHolder.getEnvCountry().setData(String.valueOf(environmentAndHolder.getEnvCountry().getValue()));
		environmentAndHolder.getEnvNetworkId().setData(String.valueOf(environmentAndHolder.getEnvNetworkId().getValue()));
		environmentAndHolder.getEnvIssuerId().setData(String.valueOf(environmentAndHolder.getEnvIssuerId().getValue()));
		environmentAndHolder.getEnvApplicationNumber().setData(String.valueOf(environmentAndHolder.getEnvApplicationNumber().getValue()));
		environmentAndHolder.getEnvIssuingDate().setData(String.valueOf(environmentAndHolder.getEnvIssuingDate().getValue()));
		environmentAndHolder.getEnvEndDate().setData(String.valueOf(environmentAndHolder.getEnvEndDate().getValue()));
		environmentAndHolder.getHolderBirthDate().setData(String.valueOf(environmentAndHolder.getHolderBirthDate().getValue()));
		environmentAndHolder.getHolderCompany().setData(String.valueOf(environmentAndHolder.getHolderCompany().getValue()));
		environmentAndHolder.getHolderIdNumber().setData(String.valueOf(environmentAndHolder.getHolderIdNumber().getValue()));
		environmentAndHolder.getHolderProf1Code().setData(String.valueOf(environmentAndHolder.getHolderProf1Code().getValue()));
		environmentAndHolder.getHolderProf1Date().setData(String.valueOf(environmentAndHolder.getHolderProf1Date().getValue()));
		environmentAndHolder.getHolderProf2Code().setData(String.valueOf(environmentAndHolder.getHolderProf2Code().getValue()));
		environmentAndHolder.getHolderProf2Date().setData(String.valueOf(environmentAndHolder.getHolderProf2Date().getValue()));
		environmentAndHolder.getHolderProf3Code().setData(String.valueOf(environmentAndHolder.getHolderProf3Code().getValue()));
		environmentAndHolder.getHolderProf3Date().setData(String.valueOf(environmentAndHolder.getHolderProf3Date().getValue()));
		environmentAndHolder.getHolderPadding().setData(String.valueOf(environmentAndHolder.getHolderPadding().getValue()));
		
	}	
}
