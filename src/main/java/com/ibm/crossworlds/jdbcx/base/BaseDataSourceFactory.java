package com.ibm.crossworlds.jdbcx.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Makes a data source again from the Reference its getReference wrote: the common properties
 * here, the driver's own through implLoadProperties.
 */
public abstract class BaseDataSourceFactory implements ObjectFactory
{
	private static String footprint = "$Revision:   1.0.0.0  $";

	/** The data source the Reference names, or null for any other object. */
	public Object getObjectInstance(Object object, Name name, Context context, Hashtable environment) throws Exception
	{
		if (!(object instanceof Reference))
			return null;
		Reference reference = (Reference)object;
		BaseDataSource dataSource = (BaseDataSource)Class.forName(reference.getClassName()).getDeclaredConstructor().newInstance();
		for (int i = 0; i < BaseDataSource.NAMES.length; i++)
		{
			RefAddr address = reference.get(BaseDataSource.NAMES[i]);
			if (address != null)
				dataSource.set(BaseDataSource.NAMES[i], (String)address.getContent());
		}
		implLoadProperties(reference, dataSource);
		return dataSource;
	}

	/** Loads the driver's own properties into the new data source. */
	protected abstract void implLoadProperties(Reference reference, BaseDataSource dataSource);
}
