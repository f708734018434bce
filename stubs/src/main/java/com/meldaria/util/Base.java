package com.meldaria.util;

/** Stand-in for the host platform class Base. */
public class Base {
}
