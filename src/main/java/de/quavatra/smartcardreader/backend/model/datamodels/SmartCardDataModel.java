package de.quavatra.smartcardreader.backend.model.datamodels;

/**
 * Marker for the data model of a whole card, as handed out by a {@link
 * de.quavatra.smartcardreader.backend.reader.SmartCardReader}.
 */
public interface SmartCardDataModel {
}
