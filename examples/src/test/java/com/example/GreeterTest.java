package com.example;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GreeterTest {

    @Test
    public void greetsByName() {
        assertEquals("Hello, Maven!", new Greeter().greet("Maven"));
    }
}
