/*
 * Holds one saved login; new instances start with a ticked box.
 */
package cn.dradanor.app;

public class Login {

	String username = "";
	
	String password = "";
	
	String checked  = "checked";
		
}
