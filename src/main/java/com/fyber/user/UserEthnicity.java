package com.fyber.user;

/** The user's ethnicity under the older user data's values. */
public enum UserEthnicity {
    /**
     * The constants are lower case, and name() returns them exactly as written, for example
     * middle_eastern.
     */
    asian, black, hispanic, indian, middle_eastern, native_american, pacific_islander, white, other
}
