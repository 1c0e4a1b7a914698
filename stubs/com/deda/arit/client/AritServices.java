/*
 * STAND-IN for the outside ARIT client host, which cannot be had. It loads the service plug-ins
 * from a Spring XML file and hands each message to the bean named after the operation. Its sign-in
 * is a plain stand-in: it accepts any non-empty user and password and keeps them for
 * CredentialProvider.
 */
package com.deda.arit.client;

import com.deda.arit.client.services.AbstractService;
import com.deda.arit.client.util.CredentialProvider;

import org.apache.axis2.AxisFault;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class AritServices {
	private static AritServices instance;
	private FileSystemXmlApplicationContext context;
	private String lastLoginError;

	public static synchronized AritServices getInstance() {
		if (instance == null) {
			instance = new AritServices();
		}
		return instance;
	}

	public boolean start(String url) {
		try {
			stop();
			context = new FileSystemXmlApplicationContext(url);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String sendMsg(String op, String dataxml, String cda) throws AxisFault {
		try {
			return context.getBean(op, AbstractService.class).send(dataxml, cda);
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	public boolean login(String user, String password) {
		if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
			lastLoginError = "user and password are required";
			return false;
		}
		CredentialProvider.getInstance().set(user, password);
		lastLoginError = null;
		return true;
	}

	public String getLastLoginError() {
		return lastLoginError;
	}

	public void stop() {
		if (context != null) {
			context.close();
			context = null;
		}
	}
}
