package com.dalvato.sync.client.engine.parser;

/**
 * Writes DevInf Property elements: name, values, then parameters with their values.
 */
public class BDevInfPropertyWriter {

    public static void properties(WbXmlWriter a_Writer, TProperty[] a_Properties) {
        for (int i = 0; i < a_Properties.length; i++) {
            if (a_Properties[i] != null) {
                a_Writer.startElement(SYNCMLENUM.DevInf.Property);
                a_Writer.element(SYNCMLENUM.DevInf.PropName, a_Properties[i].Name);
                valEnums(a_Writer, a_Properties[i].ValEnums);
                if (a_Properties[i].PropParams != null) {
                    for (int j = 0; j < a_Properties[i].PropParams.length; j++) {
                        a_Writer.startElement(SYNCMLENUM.DevInf.PropParam);
                        a_Writer.element(SYNCMLENUM.DevInf.ParamName, a_Properties[i].PropParams[j].Name);
                        valEnums(a_Writer, a_Properties[i].PropParams[j].ValEnums);
                        a_Writer.endElement(SYNCMLENUM.DevInf.PropParam);
                    }
                }
                a_Writer.endElement(SYNCMLENUM.DevInf.Property);
            }
        }
    }

    private static void valEnums(WbXmlWriter a_Writer, String[] a_Values) {
        if (a_Values != null) {
            for (int i = 0; i < a_Values.length; i++) {
                a_Writer.element(SYNCMLENUM.DevInf.ValEnum, a_Values[i]);
            }
        }
    }
}
