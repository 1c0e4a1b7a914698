/*
 * STAND-IN for the ARIT client host's credential holder: the user and password of the last
 * login made through AritServices.
 */
package com.deda.arit.client.util;

public class CredentialProvider {
	private static final CredentialProvider instance = new CredentialProvider();
	private String user;
	private String password;

	public static CredentialProvider getInstance() {
		return instance;
	}

	public synchronized void set(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
