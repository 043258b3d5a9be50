package com.belsalin.preview1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsalin.home.SectorLayout;
import com.belsalin.home.blocks.TextBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void setUp() {
		Phone.setUp();
	}

	private static SectorLayout center(HomeActivity home) {
		return (SectorLayout) home.findViewById(R.id.center);
	}

	@Test
	public void firstStartLoadsHelpThenLaterStartsRestoreTheActiveTheme() throws Exception {
		HomeActivity home = Phone.startHome();
		assertTrue(ShadowToast.showedToast("Loaded Initial Theme"));
		assertEquals("help", home.getBundleName());
		assertTrue(center(home).getBlocks().get(0) instanceof TextBlock);

		home.setBundleName("mine");
		center(home).removeAllViews();
		home.saveActiveBundle();
		ShadowToast.reset();

		HomeActivity second = Phone.startHome();
		assertFalse(ShadowToast.showedToast("Loaded Initial Theme"));
		assertEquals("mine", second.getBundleName());
		assertEquals(0, center(second).getChildCount());
	}
}
