/*
 * Abstract base type with no members, only extended or referenced by name.
 */
package com.fyber.offerwall;

public abstract class AdBase {

}
