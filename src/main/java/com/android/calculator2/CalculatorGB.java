package com.android.calculator2;

/** The calculator as started before Android 5.0. */
public class CalculatorGB extends Calculator {
}
