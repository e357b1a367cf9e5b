package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JupiterTest {

    @Test
    void multiplies() {
        assertEquals(6, 2 * 3);
    }

    @Test
    void failsOnPurpose() {
        assertEquals(5, 2 + 2, "fails on purpose");
    }
}
