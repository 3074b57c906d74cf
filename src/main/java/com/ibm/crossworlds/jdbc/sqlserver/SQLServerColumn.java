package com.ibm.crossworlds.jdbc.sqlserver;

import com.ibm.crossworlds.jdbc.base.BaseData;
import com.ibm.crossworlds.util.UtilException;
import com.ibm.crossworlds.util.UtilPagedTempBuffer;
import com.ibm.crossworlds.util.UtilTransliterator;

/**
 * SQLServerColumn. This class holds one column value and allows re-use of
 * its buffers.
 */
public class SQLServerColumn {

	/**
	 * class footprint
	 */
	private static String footprint = "$Revision:   3.2.2.0  $";

	/** TDSType of column */
	public byte TDSType;
	/** data */
	Object data;

	/** base data type */
	public int baseDataType;
	/** base data object */
	private BaseData baseDataObject;
	/** data contained for a long data type */
	private UtilPagedTempBuffer longData;

	/** non unicode char transliterator */
	public UtilTransliterator nonUnicodeCharTransliterator = null;

	/**
	 * Public constructor
	 */
	public SQLServerColumn() {
		// A column object is reused, so every field starts empty.
		TDSType = 0;
		data = null;
		baseDataObject = null;
		longData = null;
	}

	/**
	 * Is this column a long column?
	 * @return boolean <code>true</code> if the column is a long datatype
	 */
	public boolean isLongColumn() {
		// TDS types 35, 99 and 34 hold long data
		if (TDSType == 35
				|| TDSType == 99
				|| TDSType == 34)
				return true;
		return false;
	}

	/**
	 * Get long data container to put one column's data into. This method is
	 * called when the value of a long column is retrieved
	 * @param size the size to create the buffer
	 */
	public UtilPagedTempBuffer getLongDataContainer(int size)
			throws UtilException {
		// Created once with the first requested size. Later calls return the same buffer whatever
		// size they pass.
		if (longData == null)
			longData = new UtilPagedTempBuffer(size);
		return longData;
	}

	/**
	 * Return the column basedata, create it if necessary
	 * @return BaseData the base data object for the column
	 */
	public BaseData getColumnBaseDataObject() {
		// Created on first use and then reused for every later call on this column.
		if (baseDataObject == null)
			baseDataObject = new BaseData(null);
		return baseDataObject;
	}

	/**
	 * @return TDSType the type for the column
	 */
	public byte getTDSType() {
		return TDSType;
	}

	/**
	 * set the TDS type
	 * @param myTDSType tds type
	 */
	public void setTDSType(byte myTDSType) {
		TDSType = myTDSType;
	}

	/**
	 * @return Data for the column
	 */
	public Object getData() {
		return data;
	}

	/**
	 * Set the data for this column
	 * @param myData the data to set for the column
	 */
	public void setData(Object myData) {
		data = myData;
	}
}
