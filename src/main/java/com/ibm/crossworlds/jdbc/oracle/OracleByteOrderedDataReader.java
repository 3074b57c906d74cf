/*
 * Extends the shared byte-ordered reader for the Oracle package, adding only a static
 * character-set flag that both constructors reset to false.
 */
package com.ibm.crossworlds.jdbc.oracle;

import com.ibm.crossworlds.util.UtilByteOrderedDataReader;
import com.ibm.crossworlds.util.UtilDataProvider;
import com.ibm.crossworlds.util.UtilTransliterator;

public class OracleByteOrderedDataReader extends UtilByteOrderedDataReader {

	private static String footprint = "$Revision:   1.0.1.0  $";

	/**
	 * Static, so shared by all readers; constructing any reader clears a value set earlier.
	 */
	public static boolean isJapaneseCharSet = false;
	
	public OracleByteOrderedDataReader(UtilDataProvider passedInDataProvider, UtilTransliterator passedInTransliterator) {
		super(passedInDataProvider, passedInTransliterator);
		isJapaneseCharSet = false;
	}

	public OracleByteOrderedDataReader(UtilDataProvider dataProvider) {
		super(dataProvider);
		isJapaneseCharSet = false;
	}
}
