package com.fyber.fairbid.user;

/** The user's gender as the app gives it; {@link #getCode()} is what the auction request carries. */
public enum Gender {
    /**
     * The one-letter codes are what is sent. Renaming a constant changes nothing on the wire, but
     * changing a code does.
     */
    MALE("m"),
    FEMALE("f"),
    OTHER("o"),
    UNKNOWN("u");

    private final String code;

    Gender(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
