package org.qtproject.qt5.android.bindings;

public class MyConstants
{
    /** When true, ads start only once the consent platform (MyCMP) allows them. */
    public static final boolean DO_CHECK_FOR_CONSENT = true;
}
