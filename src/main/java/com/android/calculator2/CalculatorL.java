package com.android.calculator2;

/** The calculator as started on Android 5.0 and later. */
public class CalculatorL extends Calculator {
}
