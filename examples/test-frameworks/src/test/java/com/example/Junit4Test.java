package com.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Junit4Test {

    @Test
    public void adds() {
        assertEquals(4, 2 + 2);
    }
}
