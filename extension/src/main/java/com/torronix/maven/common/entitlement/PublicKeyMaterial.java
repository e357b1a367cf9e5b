/*
 * Assembles the modulus and public-exponent strings of a public key from embedded constants. Each
 * part is URL-safe Base64, decoded to bytes and turned into text with ISO-8859-1, which maps each
 * byte to one character. The decoded parts are concatenated in a fixed order. The three public
 * helpers return null, a new mutable list and a new mutable map respectively.
 */
package com.torronix.maven.common.entitlement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PublicKeyMaterial {


    public static String nullValue() {return null;}
    /**
     * Each call returns a new, independent collection.
     */
    public static List<String> newStringList() {return new ArrayList<>();}
    public static Map<String, String> newStringMap() {return new HashMap<>();}


    private static String keyPart6() {return "WlZr";}
    private static String keyPart5() {return "eVpjX0pXclRVaC1XejRFX0JHX3djLTMyMms5WlJnWUloN1pWVzI4cmVDclJYQk9oazNUNWZ5R1I3VXM1S1BQc0d1MHNXdUl4VGtHRGUySEtJVkh0UE05TTV0TVQyWXdCNXhDeG9RUC1SSlR0SnN5Q0FUMmlwdlIyQlNXTmVnQzBOYi1FaUZReg==";}
    private static String keyPart4() {return "UTJQNkU1ZmJGWWlNdC1QVzk5ZXJGWHBScmdXMU5Gdmotc1JSNy1kUW10c0k4dl92QjB4V3R1RkpIbHEyUmZJWWoyMi1ia0t2bVB2Q0l2UGQzWGFPUC1kWXZvbFduS0ljNVVUWEZucWppbDVWVkFTYXNiVG40U2pWN3F0aG1KNEk4cW53aWtSNA==";}
    private static String keyPart3() {return "OGd3RGJTUVo5QlhMOHJkRGFNOS1DOGNoWXhmWU1nWC1VNGJqenQyaXNIaHV2Y1Q2MG0teC1SYlgzQXhnOV9MZ1I3eUV6bW5YTGtpY1dzUUZyRW00MER0eG1sWU5hTDY4YmdoZDUxNGJtbHpfWDJmc2hXd0ZndDJoc3I1QW1ZRFBiZG1jSjJ2SA==";}
    private static String keyPart2() {return "U2l1eVJLQ2NKSG1xeTBZV0xzWFlrdDBGNGZpbG1YdTZpSk41TThjLWVKdUdUTHo3Vkhrc0Frb1RKOUlQZEU4Nkp0aGJZVENfc2x2Tm9vUmZIbDJWNTZyU2IwY19DQldVOEZNRF9CSndBZ0tMNHBRRG5udE45dmV2U3ZneG5XVlNyVUNJU1lIaQ==";}
    private static String keyPart1() {return "c0UxcUNTRzV6akpXa2sybVROck1VTGxUQjZxZGdweGdBVXZVZHlldV9IQjdIeVdaN0FVRVFfck9RdTdKNVo5X3JOY2dCdGJwb0R0dG9VcXhiYzQ4QkJWQ2dmd1hzczBwWllYSG1VREpyNzZXMTJWLU9XOG5HWTBXTjdLUnpfZE1NNl9EbC1CWA==";}


    /**
     * The parts are appended from keyPart1 through keyPart6 in ascending order, so reordering
     * changes the result. A malformed part makes the decoder throw IllegalArgumentException.
     * Decoding is repeated on every call because nothing is cached.
     */
    public static String getModulus() {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart1()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart2()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart3()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart4()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart5()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(keyPart6()), StandardCharsets.ISO_8859_1));
        return sb.toString();
    }


    private static String exponentPart2() {return "QUI=";}
    private static String exponentPart1() {return "QVE=";}


    /**
     * Same scheme as getModulus, using two parts with exponentPart1 first.
     */
    public static String getPublicExponent() {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(Base64.getUrlDecoder().decode(exponentPart1()), StandardCharsets.ISO_8859_1));
        sb.append(new String(Base64.getUrlDecoder().decode(exponentPart2()), StandardCharsets.ISO_8859_1));
        return sb.toString();
    }
}
