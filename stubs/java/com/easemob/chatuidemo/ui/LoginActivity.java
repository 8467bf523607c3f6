// Stand-in for the Easemob demo UI's LoginActivity (com.easemob.chatuidemo.ui): only its static
// logout(). No chat service is here, so nobody is logged in to chat and logout does nothing.
package com.easemob.chatuidemo.ui;

public class LoginActivity {

	public static void logout() {
	}
}
