/*
 * Checks StringUtils' time formatting, zero padding and cutting, the Maybe value holder, and
 * BelsarioError creation. The first test uses ordinary inputs and the second the edge cases.
 */
package tv.belsario.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    @Test
    public void formatsTimesCutsStringsHoldsMaybesAndMakesErrors() {
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, giving "1:02:05".
        assertEquals("1:02:05", StringUtils.getDisplayTimeText(3725000));
        // 65999 ms is 65.999 s. The fraction is dropped and the hour part is left out when there
        // are no hours, giving "1:05".
        assertEquals("1:05", StringUtils.getDisplayTimeText(65999));
        assertEquals("07", StringUtils.padZero(7));
        // Keeps the first 3 characters.
        assertEquals("abc", StringUtils.subString("abcdef", 3));

        Maybe<String> some = Maybe.of("v");
        assertTrue(some.hasValue());
        assertEquals("v", some.getValueOrDefault("d"));

        BelsarioError error = BelsarioError.newError(BelsarioError.BAD_ARGS, "bad");
        assertEquals(BelsarioError.BAD_ARGS, error.getError());
        assertEquals("bad", error.getMessage());
    }

    @Test
    public void edgeCasesOfTheHelpers() {
        // Two-digit numbers are left as they are.
        assertEquals("10", StringUtils.padZero(10));
        // A null string gives an empty string.
        assertEquals("", StringUtils.subString(null, 3));

        Maybe<String> nothing = Maybe.ofNothing();
        assertFalse(nothing.hasValue());
        assertNull(nothing.getValue());
        assertEquals("d", nothing.getValueOrDefault("d"));
        // Maybe.of with null holds no value, the same as ofNothing.
        assertFalse(Maybe.of(null).hasValue());

        // An error made without a code gets UNKNOWN.
        assertEquals(BelsarioError.UNKNOWN, BelsarioError.newError("no code").getError());
        // An Error, not an Exception: catch (Exception) lets it through.
        assertFalse(Exception.class.isAssignableFrom(BelsarioError.class));
    }
}
