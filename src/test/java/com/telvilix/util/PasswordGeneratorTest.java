/*
 * Plain JUnit tests with no Robolectric runner, checking PasswordGenerator. Default suggestions
 * are scored with the zxcvbn library, and each character class and uniqueness is checked. The
 * seven-argument form is tested as the calls below use it: the first two arguments bound the
 * length, the fifth and sixth require digits and specials, and the last allows repeats.
 */
package com.telvilix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nulabinc.zxcvbn.Zxcvbn;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PasswordGeneratorTest {

    /**
     * Returns true at the first character of the password found in chars. An empty password gives
     * false.
     */
    private static boolean hasAny(String password, String chars) {
        for (char c : password.toCharArray()) {
            if (chars.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void suggestionsAreVeryStrongAndHaveEveryClassWithoutRepeats() {
        Zxcvbn zxcvbn = new Zxcvbn();
        // Generation is random, so 20 samples are taken to make a missing class or a repeat likely
        // to show.
        for (int i = 0; i < 20; i++) {
            String password = PasswordGenerator.generate();
            assertTrue(password, password.length() >= 12 && password.length() <= 16);
            // 4 is zxcvbn's highest score.
            assertEquals(password, 4, zxcvbn.measure(password).getScore());
            // Each class string is the exact set the test accepts for that class, so a character
            // outside all four sets counts toward none of them.
            assertTrue(password, hasAny(password, "abcdefgijkmnopqrstwxyz"));
            assertTrue(password, hasAny(password, "ABCDEFGHJKLMNPQRSTWXYZ"));
            assertTrue(password, hasAny(password, "23456789"));
            assertTrue(password, hasAny(password, "!@#$.+"));
            Set<Character> seen = new HashSet<>();
            for (char c : password.toCharArray()) {
                // HashSet.add returns false for a character already seen, which fails the
                // assertion on the first repeat.
                assertTrue(password, seen.add(c));
            }
        }
    }

    @Test
    public void requirementsFillTheLastPlacesAndLengthFollowsMinAndMax() {
        // Eight distinct digits out of the eight allowed: the whole set, each once
        String digits = PasswordGenerator.generate(8, 8, 0, 0, 8, 0, false);
        // There are only eight allowed digits, 2 to 9, and repeats are off, so eight distinct
        // digits must be all of them.
        Set<Character> seen = new HashSet<>();
        for (char c : digits.toCharArray()) {
            seen.add(c);
        }
        assertEquals(8, seen.size());
        assertTrue(digits, digits.matches("[2-9]{8}"));

        // Three specials required in four places, repeats allowed
        for (int i = 0; i < 20; i++) {
            String password = PasswordGenerator.generate(4, 4, 0, 0, 0, 3, true);
            assertEquals(4, password.length());
            // replaceAll deletes every non-special character, so the remaining length is the count
            // of specials.
            assertTrue(password, password.replaceAll("[^!@#$.+]", "").length() >= 3);
        }

        Set<Integer> lengths = new HashSet<>();
        // 200 draws make it very likely that each length from 6 to 8 appears at least once.
        for (int i = 0; i < 200; i++) {
            lengths.add(PasswordGenerator.generate(6, 8, 0, 0, 0, 0, true).length());
        }
        assertEquals(Set.of(6, 7, 8), lengths);
        // The minimum of 5 is above the maximum of 3, and the result has length 5.
        assertEquals(5, PasswordGenerator.generate(5, 3, 1, 0, 0, 0, true).length());
    }
}
