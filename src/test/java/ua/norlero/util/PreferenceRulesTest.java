/*
 * Robolectric tests that an int-list preference accepts typed input only within bounds set by
 * setMinMaxValues, and that a colour preference finds an entry by numeric value, whichever of
 * decimal, 0x or # notation each side uses.
 */
package ua.norlero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceRulesTest {

	@Test
	public void directInputMustLieWithinTheBounds() {
		IntListExPreference pref = new IntListExPreference(RuntimeEnvironment.getApplication(), null);
		// Without bounds any input passes
		assertTrue(pref.validateDirectInput("x"));
		// Both bounds are inclusive, and "0x10" fails although 16 lies inside them, so input must
		// be plain decimal.
		pref.setMinMaxValues(1, 60);
		assertTrue(pref.validateDirectInput("1"));
		assertTrue(pref.validateDirectInput("60"));
		assertFalse(pref.validateDirectInput("0"));
		assertFalse(pref.validateDirectInput("61"));
		assertFalse(pref.validateDirectInput(""));
		assertFalse(pref.validateDirectInput("0x10"));
	}

	@Test
	public void coloursMatchByValueWhateverTheirNotation() {
		ColorPreference pref = new ColorPreference(RuntimeEnvironment.getApplication());
		// With no entry values set, any lookup gives -1.
		assertEquals(-1, pref.findIndexOfValue("255"));
		pref.setEntryValues(new CharSequence[] {"0xFFFFFF", "0x0000FF", "#00FF00", "255"});
		// Decimal 65280 equals 0x00FF00, matching "#00FF00" at index 2.
		assertEquals(2, pref.findIndexOfValue("65280"));
		// The last of equal colours wins
		assertEquals(3, pref.findIndexOfValue("0xFF"));
		assertEquals(-1, pref.findIndexOfValue("0x123456"));
	}
}
