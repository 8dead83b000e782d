// Stand-in for the Chartboost SDK's ClickError (type only; the stand-in's clicks do not fail).
package com.chartboost.sdk.events;

public class ClickError {
}
