/*
 * Contract for a named connection pool: it is set up from an XML element, lends connections, takes
 * them back or drops them, changes its size limit and writes its status as XML.
 */
package com.milavik.jdbc;

import java.sql.Connection;

import org.dom4j.Element;

public interface IDataset
{
	public String getName();
	public void setName( String strName);

	public boolean initialize( Element elData);
	public boolean cleanup();

	public Connection getConnection();
	public boolean removeConnection( Connection conClose);
	public boolean getStatus( Element elParent);
	public boolean releaseConnection( Connection conFree);
	public void setMaxPoolSize( int iMax);
}
