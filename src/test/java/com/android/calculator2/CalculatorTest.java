package com.android.calculator2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kk.calc.CalculatorLollipopTest;

/** The keypad's evaluation rules and error paths (through app.tokens). */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    private String type(String keys) {
        Activity calc = Robolectric.buildActivity(CalculatorL.class).setup().get();
        CalculatorLollipopTest.press(calc, keys);
        return CalculatorLollipopTest.display(calc);
    }

    @Test
    public void precedenceDecimalsAndNegatives() {
        assertEquals("14", type("2+3*4="));
        assertEquals("0.3", type(".1+.2="));
        assertEquals("-6", type("2*-3="));
        assertEquals("2.5", type("5/2="));
        // a second operator replaces the first; delete drops the last key
        assertEquals("5", type("2+*3d3-1="));
        // a new digit after a result starts afresh, an operator goes on from it
        assertEquals("7", type("1+1=7"));
        assertEquals("4", type("1+1=*2="));
    }

    @Test
    public void errorsShowErrorText() {
        assertEquals("Error", type("5/0="));
        assertEquals("Error", type("5+="));
        assertEquals("Error", type("-="));
        assertEquals("Error", type("*3="));
        assertEquals("9", type("5/0=9"));
    }
}
