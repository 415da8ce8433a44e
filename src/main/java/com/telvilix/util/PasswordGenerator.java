/*
 * Builds random passwords with a SecureRandom, drawing each character from fixed lowercase,
 * uppercase, digit and symbol alphabets while counting how many characters of each class are still
 * owed. The full generator fills positions from the combined alphabet until the owed total reaches
 * the number of free positions, then draws only from classes still owed. The one-argument form
 * repeats a 12-to-16 character call with one of each class and no repeats until zxcvbn rates the
 * result high enough, and the no-argument form asks for the top score.
 */
package com.telvilix.util;

import com.nulabinc.zxcvbn.Zxcvbn;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PasswordGenerator {

    /**
     * Keys into the requirements map; FULL_KEY only marks a draw from the combined alphabet and is
     * never put into the map.
     */
    private static final String FULL_KEY = "full";
    /**
     * Concatenation of the four class alphabets below, so every character drawn from it belongs to
     * exactly one class, which the classification after each draw relies on.
     */
    private static final String FULL_SET = "abcdefgijkmnopqrstwxyz23456789!@#$.+ABCDEFGHJKLMNPQRSTWXYZ";

    private static final String LCASE_KEY = "lcase";
    private static final String LOWERCASE_CHARS = "abcdefgijkmnopqrstwxyz";

    private static final String NUMERIC_KEY = "num";
    private static final String NUMERIC_CHARS = "23456789";

    private static final String SPECIAL_KEY = "spec";
    private static final String SPECIAL_CHARS = "!@#$.+";

    private static final String UCASE_KEY = "ucase";
    private static final String UPPERCASE_CHARS = "ABCDEFGHJKLMNPQRSTWXYZ";

    public static String generate() {
        return generate(4);
    }

    /**
     * zxcvbn scores run from 0 to 4, so 0 or below accepts the first candidate and 4 keeps drawing
     * fresh passwords until one gets the top score.
     */
    public static String generate(int minScore) {
        Zxcvbn zxcvbn = new Zxcvbn();
        String pw;
        do {
            pw = generate(12, 16, 1, 1, 1, 1, false);
        } while (zxcvbn.measure(pw).getScore() < minScore);
        return pw;
    }

    /**
     * Counts of zero or less add no requirement for that class; unless duplicates is true, a
     * character already placed is redrawn for the same position.
     */
    public static String generate(int min, int max, int lcase, int ucase, int num, int spec, boolean duplicates) {
        Map<String, Integer> requirements = new HashMap<>();
        if (lcase > 0) {
            requirements.put(LCASE_KEY, lcase);
        }
        if (ucase > 0) {
            requirements.put(UCASE_KEY, ucase);
        }
        if (num > 0) {
            requirements.put(NUMERIC_KEY, num);
        }
        if (spec > 0) {
            requirements.put(SPECIAL_KEY, spec);
        }

        Random rand = new SecureRandom();

        char[] password;
        // Length is uniform over min to max inclusive: for 12 and 16, nextInt(5) yields 0 to 4,
        // giving 12 to 16; when min is not below max the length is exactly min and max is ignored.
        if (min < max) {
            password = new char[min + rand.nextInt(max - min + 1)];
        } else {
            password = new char[min];
        }

        // Kept across iterations; each branch below sets it before the classification step reads
        // it.
        String key = "";

        for (int i = 0; i < password.length; i++) {
            String random;
            // Summed again at every position because counts drop as classes are satisfied, and it
            // is zero once the map is empty.
            int requirements_size = 0;
            for (Integer j : requirements.values()) {
                requirements_size += j;
            }

            // Once the remaining positions are only enough for the outstanding
            // requirements, draw from one of the required character classes.
            if (requirements_size >= password.length - i) {
                // Only classes still owed are in the map, since satisfied ones are removed below.
                // For 12 characters needing one of each class with none placed yet, the total is
                // 4, so positions 8 to 11 are forced.
                Set<String> requirementSet = requirements.keySet();
                // Each owed class is equally likely whatever its count; the loop walks the key set
                // to the randIndex-th key.
                int randIndex = rand.nextInt(requirementSet.size());
                int curIndex = -1;

                for (String j : requirementSet) {
                    curIndex = curIndex + 1;
                    if (curIndex == randIndex) {
                        key = j;
                        break;
                    }
                }

                if (LCASE_KEY.equals(key)) {
                    random = LOWERCASE_CHARS;
                } else if (UCASE_KEY.equals(key)) {
                    random = UPPERCASE_CHARS;
                } else if (NUMERIC_KEY.equals(key)) {
                    random = NUMERIC_CHARS;
                } else if (SPECIAL_KEY.equals(key)) {
                    random = SPECIAL_CHARS;
                } else {
                    random = FULL_KEY;
                }
            } else {
                random = FULL_SET;
                key = FULL_KEY;
            }

            char c = random.charAt(rand.nextInt(random.length()));
            if (duplicates) {
                password[i] = c;
            } else {
                if (new String(password).indexOf(c) != -1) {
                    i--;
                    continue;
                } else {
                    password[i] = c;
                }
            }

            if (requirements_size > 0) {
                // Map a character drawn from the full set to its own class
                if (key.equals(FULL_KEY) && LOWERCASE_CHARS.indexOf(c) != -1) {
                    key = LCASE_KEY;
                }
                if (key.equals(FULL_KEY) && UPPERCASE_CHARS.indexOf(c) != -1) {
                    key = UCASE_KEY;
                }
                if (key.equals(FULL_KEY) && NUMERIC_CHARS.indexOf(c) != -1) {
                    key = NUMERIC_KEY;
                }
                if (key.equals(FULL_KEY) && SPECIAL_CHARS.indexOf(c) != -1) {
                    key = SPECIAL_KEY;
                }

                // A class reaching zero is removed so the forced pick can no longer choose it; a
                // drawn class that was never requested, such as a symbol when spec is 0, changes
                // nothing.
                if (requirements.containsKey(key)) {
                    int j = requirements.get(key) - 1;
                    if (j == 0) {
                        requirements.remove(key);
                    } else {
                        requirements.put(key, j);
                    }
                }
            }
        }

        return new String(password);
    }

    /**
     * Only static methods are offered, so instances are blocked.
     */
    private PasswordGenerator() {

    }
}
