package com.milavik.ecomm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service that the eComm front (ctServlet) hands each request to. Which class serves is named
 * by the front's application config (see TransactionObject).
 */
public interface EComm3Object
{
	public void service(HttpServletRequest request, HttpServletResponse response, ECommUtil util) throws Exception;
}
