package cn.brisatix.upay;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void settingsOpens() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(a);
	}
}
