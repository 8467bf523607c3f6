/*
 * Checks that in test mode Config takes each address and the access token from the _Test keys of
 * the config resource bundle, that com.android.Config holds the same URLNew, and that
 * localresourceSize equals the length of localresource.
 */
package cn.norvotor.utils;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void testModeTakesTheTestSet() {
		ResourceBundle rb = ResourceBundle.getBundle("config");
		assertEquals("test", Config.mode);
		assertEquals(rb.getString("URLNew_Test"), Config.URLNew);
		assertEquals(rb.getString("URLH5_Test"), Config.URLH5);
		assertEquals(rb.getString("URL_Test"), Config.URL);
		assertEquals(rb.getString("API_ACCESS_TOKEN_Test"), Config.API_ACCESS_TOKEN);
		assertEquals(rb.getString("URLNew_Test"), com.android.Config.URLNew);
		assertEquals(Config.localresource.length(), Config.localresourceSize);
	}
}
