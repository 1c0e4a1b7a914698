/*
 * STAND-IN for the base class of the ARIT client host's service plug-ins: the host calls send on
 * the bean named after each operation.
 */
package com.deda.arit.client.services;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractService {
	protected Log log = LogFactory.getLog(getClass());

	public abstract String send(String msgout, String cdaDocument) throws Exception;
}
