/*
 * Replaces each @, _, - and . in a string with a fixed letter-digit token, using one replaceAll
 * pass per character.
 */
package com.example.jiaqichen.timetravel;

public class Alias {
    // replacement tokens for special characters
    private static final String AT = "1e2gd";
    private static final String UNDER_SCORE = "2d3bo";
    private static final String HYPHEN = "3m4ds";
    private static final String DOT = "4p5al";

    public static String getAlias(String str) {
        return str.replaceAll("[@]", AT).replaceAll("[_]", UNDER_SCORE).replaceAll("[-]", HYPHEN).replaceAll("[.]", DOT);
    }
}
