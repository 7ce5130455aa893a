/*
 * Plain data holder pairing an id with a diamond amount and its red-bean cost.
 */
package com.valrera.android.xsbusi.module;

public class DiamondConfig {
    public int id;
    public int diamonds;
    public int costRedBeans;
}
