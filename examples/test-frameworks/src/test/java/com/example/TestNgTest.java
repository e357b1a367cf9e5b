package com.example;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

public class TestNgTest {

    @Test
    public void subtracts() {
        assertEquals(2 - 1, 1);
    }
}
