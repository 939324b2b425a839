package com.dalvato.sync.client.engine.parser;

import java.util.Stack;
import java.util.Vector;

/**
 * Parser state shared by readers. Objects still under construction are kept on a stack while
 * nested elements are read.
 */
public abstract class BSyncMLCommonReader {

    /**
     * Pairs a parsed object with its type code and the items collected for it.
     */
    public static class TObject {

        protected Vector<Object> _itemList;
        public Object _object;
        public int _type;

        public TObject(Object a_Object, int a_Type) {
            _itemList = new Vector<Object>();
            _object = a_Object;
            _type = a_Type;
        }
    }
    
    // Elements
    protected int _currentTag;
    protected Stack<TObject> _stackObject;  // Objet en cours de construction
    protected TObject _currentObject;

    public BSyncMLCommonReader() {
        super();
        _currentTag = 0;    // position dans l'analyse du fichier
        _stackObject = new Stack<TObject>();    // Objet en cours de construction
        _currentObject = null;
    }
}
