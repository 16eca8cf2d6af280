/*
 * Holds this package's C2D_MESSAGE permission name as a constant string.
 */
package com.cyrolio.au.motorhome;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.cyrolio.au.motorhome.permission.C2D_MESSAGE";
    }
}
