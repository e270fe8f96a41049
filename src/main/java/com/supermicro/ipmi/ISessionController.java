/*
 * A handle whose closeSession ends the session behind it.
 */
package com.supermicro.ipmi;

public interface ISessionController {

	void closeSession();
}
