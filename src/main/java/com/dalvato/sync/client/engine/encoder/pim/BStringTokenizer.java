package com.dalvato.sync.client.engine.encoder.pim;

import java.util.Enumeration;

/**
 * Splits a string into tokens separated by a delimiter string. Optionally,
 * delimiters preceded by a backslash are not treated as token separators.
 */
public class BStringTokenizer implements Enumeration<String> 
{

	/** Holds the data on which we have to compute. */
	private String _data;

	/** Holds the delimiter that separates the tokens. */
	private String _delim;

	/** Holds the index of the previous delimiter. */
	private int _prevDelimIndex;

	/** Holds the index of the next delimiter. */
	private int _nextDelimIndex;
	
	private boolean _IgnoreEscapedDelim;

	/**
	 * Constructs a string tokenizer for the specified string.
	 * 
	 * @param a_Data a string to be parsed.
	 * @param a_Delim the delimiter string.
	 * @param a_IgnoreEscapedDelim flag indicating whether delimiters preceded
	 *            by a backslash are skipped.
	 */
	public BStringTokenizer(String a_Data, String a_Delim, boolean a_IgnoreEscapedDelim) 
	{
		_data = a_Data;
		_delim = a_Delim;
		_prevDelimIndex = 0;
		_nextDelimIndex = -1;
		_IgnoreEscapedDelim = a_IgnoreEscapedDelim;
	}

	/**
	 * Advances to the next token, if any.
	 * 
	 * @return <code>true</code> if there are more tokens; <code>false</code>
	 *         otherwise.
	 * @see java.util.Enumeration
	 */
	public boolean hasMoreElements() 
	{
		// _nextDelimIndex is -1 before the first call. Once it reaches the data length, no further
		// tokens are returned.
		if(_data != null && _nextDelimIndex < _data.length()) 
		{
			if(_nextDelimIndex != -1) 
			{
				// The next token starts just past the delimiter that ended the previous one.
				_prevDelimIndex = _nextDelimIndex + _delim.length();
			}
			_nextDelimIndex = _data.indexOf(_delim, _prevDelimIndex);
			//if  escaping character    then ignore: the token goes on to the next delimiter
			while(_nextDelimIndex != -1 && _IgnoreEscapedDelim && isEscaped(_nextDelimIndex))
			{
				_nextDelimIndex = _data.indexOf(_delim, _nextDelimIndex + 1);
			}
			if(_nextDelimIndex != -1) 
			{
				return true;
			} 
			else 
			{
				// Text after the last delimiter forms a final token, but a string ending in the
				// delimiter has no trailing empty token. For example, "a,b," gives "a" and "b".
				if(_prevDelimIndex != _data.length()) 
				{
					_nextDelimIndex = _data.length();
					return true;
				} 
				else 
				{
					return false;
				}
			}
		} 
		else 
		{
			return false;
		}
	}

	/**
	 * A delimiter is escaped by an odd number of backslashes before it ("\\\\" is an escaped
	 * backslash).
	 */
	private boolean isEscaped(int a_Index)
	{
		int count = 0;
		while(a_Index - count > _prevDelimIndex && '\\' == _data.charAt(a_Index - count - 1))
		{
			count++;
		}
		return (count % 2) == 1;
	}

	/**
	 * Returns the current token.
	 * 
	 * @return the current token, or <code>null</code> if it is empty.
	 * @see java.util.Enumeration
	 */
	public String nextElement() 
	{
		// Leading or doubled delimiters produce empty tokens, returned as null: "a,,b" gives "a",
		// null, "b". This does not advance, so repeated calls return the same token.
		if(_data != null && _prevDelimIndex != _nextDelimIndex) 
		{
			return _data.substring(_prevDelimIndex, _nextDelimIndex);
		} 
		else 
		{
			return null;
		}
	}

	/**
	 * Returns the next token from this string tokenizer.
	 * 
	 * @return the next token from this string tokenizer, or <code>null</code>
	 *         if there are no more tokens.
	 */
	public String getNextToken() 
	{
		if(hasMoreElements()) 
		{
			return nextElement();
		} 
		else 
		{
			return null;
		}
	}

	/**
	 * Returns the number of tokens contained in the string.
	 * 
	 * @return the number of tokens contained in the string.
	 */
	public int getNbTokens() 
	{
		int nbTokens = 0;
		while(hasMoreElements()) 
		{
			nbTokens++;
		}
		// Counting consumes the tokens, so the position is reset and iteration restarts from the
		// first token.
		_prevDelimIndex = 0;
		_nextDelimIndex = -1;
		return nbTokens;
	}
}
