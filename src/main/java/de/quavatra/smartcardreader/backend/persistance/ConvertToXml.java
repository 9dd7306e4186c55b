package de.quavatra.smartcardreader.backend.persistance;

import de.quavatra.smartcardreader.backend.model.datamodels.LimaSmartCardDataModel;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes card data models as XML, following their Simple XML annotations.
 */
public final class ConvertToXml {

    private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private ConvertToXml() {
    }

    /**
     * @param limaSmartCardDataModel the card read
     * @return the model as an XML document with the IVUCardTool root
     * @throws IOException if the model cannot be written, e.g. a field was never interpreted
     */
    public static String fromLimaSCDataModel(final LimaSmartCardDataModel limaSmartCardDataModel)
            throws IOException {
        final Serializer serializer = new Persister(new Format(2, PROLOG));
        final StringWriter writer = new StringWriter();
        try {
            serializer.write(limaSmartCardDataModel, writer);
        } catch (final Exception e) {
            throw new IOException("Error writing card data as XML", e);
        }
        return writer.toString();
    }
}
