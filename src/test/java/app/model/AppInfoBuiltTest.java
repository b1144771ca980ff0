package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppInfoBuiltTest {

	@Test
	public void builderGivesBackWhatWasSet() {
		AppInfoBuilt.Builder builder = new AppInfoBuilt.Builder().setAppId("app-7").setEnabled(false)
				.setDebug(false).setUserId("u42").setRealtime(true).setCompress(true);
		AppInfo info = builder.build();
		assertEquals("app-7", info.getAppId());
		assertFalse(info.isEnabled());
		assertFalse(info.isDebug());
		assertEquals("u42", info.getUserId());
		assertTrue(info.isRealtime());
		assertFalse(info.isPersistent());
		assertTrue(info.isCompress());

		builder.setUserId("other");
		assertEquals("u42", info.getUserId());
		assertEquals("other", builder.build().getUserId());
	}
}
