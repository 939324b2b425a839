/*
 * Serializes a TDevInf tree into WBXML bytes held by one shared writer. write opens the document
 * and emits the device identity fields in a fixed order, then the flag elements, then one
 * dataStore block per data store. dataStore nests the encoding, sync-capability, sync-mode and
 * filter blocks through the private helpers, so the order of the calls is the order of the
 * elements in the output. getData reads the result once write has run.
 */
package com.dalvato.sync.client.engine.parser;

/**
 * Writes the DevInf document as WBXML; the integers passed to the writer
 * are the WBXML tag tokens of the DevInf code page.
 */
public class BDevInfWriter {

    /**
     * The single writer that every helper appends to; it is created in the constructor and is
     * never replaced.
     */
    protected WbXmlWriter _writer;

    public BDevInfWriter() {
        _writer = new WbXmlWriter(500);
    }

    /**
     * Returns whatever has been appended so far, so it must be called after write for the bytes to
     * hold the full document.
     */
    public byte[] getData() {
        return _writer.getData();
    }

    /**
     * ContentType and Version are always written; token 117 is an empty flag element that is
     * written only when FieldLevel is true, and a non-null property list is delegated to
     * BDevInfPropertyWriter.
     */
    private void syncCapabilities(TSyncCapabilities a_SyncCapabilities) {
        _writer.startElement(65);
        _writer.element(66, a_SyncCapabilities.ContentType);
        _writer.element(96, a_SyncCapabilities.Version);
        if (a_SyncCapabilities.FieldLevel) {
            _writer.element(117);
        }
        if (a_SyncCapabilities.Properties != null) {
            BDevInfPropertyWriter.properties(_writer, a_SyncCapabilities.Properties);
        }
        _writer.endElement(65);
    }

    /**
     * A null argument writes nothing, so callers can pass optional entries straight through; a_Id
     * picks the wrapping token, e.g. 86 for the preferred decoding and 85 for each entry in the
     * decoding list.
     */
    private void encodingInf(int a_Id, TEncodingInf a_EncodingInf) {
        if (a_EncodingInf != null) {
            _writer.startElement(a_Id);
            _writer.element(66, a_EncodingInf.ContentType);
            _writer.element(96, a_EncodingInf.Version);
            _writer.endElement(a_Id);
        }
    }

    /**
     * Keywords come before property names, and each array entry becomes its own element; a null
     * array is skipped.
     */
    private void filterCapabilities(TFilterCapabilities a_Capabilities) {
        if (a_Capabilities != null) {
            _writer.startElement(115);
            _writer.element(66, a_Capabilities.Type);
            _writer.element(96, a_Capabilities.Version);
            if (a_Capabilities.KeyWords != null) {
                for (int i=0; i < a_Capabilities.KeyWords.length; i++) {
                    _writer.element(116, a_Capabilities.KeyWords[i]);
                }
            }
            if (a_Capabilities.PropNames != null) {
                for (int i=0; i < a_Capabilities.PropNames.length; i++) {
                    _writer.element(84, a_Capabilities.PropNames[i]);
                }
            }
            _writer.endElement(115);
        }
    }

    private void dataStore(TDataStore a_DataStore) {
        _writer.startElement(67);
        _writer.element(89, a_DataStore.SourceRef);
        // An empty display name is left out, as well as a null one.
        if (a_DataStore.DisplayName != null && a_DataStore.DisplayName.length() > 0) {
            _writer.element(72, a_DataStore.DisplayName);
        }
        // Only positive sizes are written, as decimal text: 64 becomes "64", and 0 or a negative
        // value is omitted.
        if (a_DataStore.MaxGuidSize > 0) {
            _writer.element(78, Integer.toString(a_DataStore.MaxGuidSize));
        }
        // The preferred entry is written before its list, for decoding here and for encoding
        // below.
        encodingInf(86, a_DataStore.DecodingPref);
        if (a_DataStore.Decoding != null) {
            for (int i=0; i < a_DataStore.Decoding.length; i++) {
                encodingInf(85, a_DataStore.Decoding[i]);
            }
        }
        encodingInf(94, a_DataStore.EncodingPref);
        if (a_DataStore.Encoding != null) {
            for (int i=0; i < a_DataStore.Encoding.length; i++) {
                encodingInf(93, a_DataStore.Encoding[i]);
            }
        }
        if (a_DataStore.SyncCapabilities != null) {
            for (int i=0; i < a_DataStore.SyncCapabilities.length; i++) {
                syncCapabilities(a_DataStore.SyncCapabilities[i]);
            }
        }
        if (a_DataStore.SupportHierarchicalSync) {
            _writer.element(118);
        }
        // An empty array writes no wrapper, so an empty token-91 element never appears; each mode
        // is written as decimal text, e.g. 200 becomes "200".
        if (a_DataStore.SyncModes != null && a_DataStore.SyncModes.length > 0) {
            _writer.startElement(91);
            for (int i=0; i < a_DataStore.SyncModes.length; i++) {
                _writer.element(92, Integer.toString(a_DataStore.SyncModes[i]));
            }
            _writer.endElement(91);
        }
        if (a_DataStore.FilterRx != null) {
            encodingInf(114, a_DataStore.FilterRx);
        }
        if (a_DataStore.FilterCapabilities != null) {
            filterCapabilities(a_DataStore.FilterCapabilities);
        }
        _writer.endElement(67);
    }

    /**
     * The DTD version text is the constant "1.2", whatever a_DevInf.VersionDtd holds.
     */
    public void write(TDevInf a_DevInf) {
        _writer.startDocument(2, 4131, false);
        _writer.startElement(70);
        _writer.element(97, "1.2");
        // The identity strings are written without any null check.
        _writer.element(77, a_DevInf.Manufacturer);
        _writer.element(81, a_DevInf.Model);
        _writer.element(82, a_DevInf.OEM);
        _writer.element(75, a_DevInf.Firmware);
        _writer.element(90, a_DevInf.Software);
        _writer.element(76, a_DevInf.Hardware);
        _writer.element(69, a_DevInf.DeviceId);
        _writer.element(71, a_DevInf.DeviceType);
        // Each boolean becomes an empty element that is present only when the flag is true.
        if (a_DevInf.Utc) {
            _writer.element(103);
        }
        if (a_DevInf.SupportLargeObjs) {
            _writer.element(105);
        }
        if (a_DevInf.SupportNumberOfChanges) {
            _writer.element(104);
        }
        // A null DataStores array yields a DevInf element with no data store blocks.
        if (a_DevInf.DataStores != null) {
            for (int i=0; i < a_DevInf.DataStores.length; i++) {
                dataStore(a_DevInf.DataStores[i]);
            }
        }
        _writer.endElement(70);
    }
}
