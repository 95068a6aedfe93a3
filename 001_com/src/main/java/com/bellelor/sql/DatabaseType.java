package com.bellelor.sql;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * DatabaseType is a subclassible value object to describe data that exists unique to a particular database instance
 * type.  Regular properties will hold the name, SQL driver class name, and a sample and somtimes partial URL that
 * describes the database.
 *
 * The following is a list of the properties read.
 *
 * <ul>
 * <li><tt>{specific}.description</tt> with the textual description of the database type</li>
 * <li><tt>{specific}.class</tt> class name for driver type connection</li>
 * <li> <tt>{specific}.url</TT> as a sample URL value to use when specifying the connection URL</li>
 * </ul>
 */
public class DatabaseType implements Serializable {

	/**
	 * The description for this database type.
	 */
	private String description;

	/**
	 * The class name of the driver.
	 */
	private String driverClassName;

    /**
	 * The sample form of a URL to help people understand what is expected here
	 */
	private String sampleUrl;


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getSampleUrl() {
		return sampleUrl;
	}

	public void setSampleUrl(String sampalUrl) {
		this.sampleUrl = sampalUrl;
	}

    /**
     * The suffix for the descript property.
     */
    private static final String DESCRIPTION_SUFFIX = ".description";

	/**
	 * The suffix for the driver class name property.
	 */
	private static final String CLASSNAME_SUFFIX  = ".class";

    /**
	 * The suffix for the sample URL property.
	 */
	private static final String URL_SUFFIX  = ".url";

	/**
	 * Create a set of databse types from a set of properties.
	 */
	public static DatabaseType[] getDatabaseTypes(Properties props) {

		LinkedList l = new LinkedList();
		// keySet holds only this object's own keys, not its defaults, though getProperty below
		// also reads defaults. The result order follows hash iteration, not sorted order.
		Iterator all = props.keySet().iterator();
		while (all.hasNext()) {

			// For each description, make a database type
			String key = all.next().toString();
			// Only keys ending in .description create a type. Class or URL keys without a matching
			// description are ignored.
			if (key.endsWith(DESCRIPTION_SUFFIX)) {

				// For example, the key db1.description gives the prefix db1, which then reads
				// db1.class and db1.url. Missing ones stay null.
				String prefix = key.substring(0, key.length() - DESCRIPTION_SUFFIX.length());
				DatabaseType type = new DatabaseType();
				type.setDescription(props.getProperty(key));
				type.setDriverClassName(props.getProperty(prefix + CLASSNAME_SUFFIX));
				type.setSampleUrl(props.getProperty(prefix + URL_SUFFIX));

				l.add(type);
			}
		}

		// Empty or unrelated properties give an empty array, never null.
		return (DatabaseType[]) l.toArray(new DatabaseType[l.size()]);
	}

}
