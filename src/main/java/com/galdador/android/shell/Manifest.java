/*
 * Holds the full name of the SETAPP custom permission as a constant.
 */
package com.galdador.android.shell;

public final class Manifest {

    public static final class permission {

        public static final String SETAPP = "com.galdador.android.shell.permission.SETAPP";

    }

}
