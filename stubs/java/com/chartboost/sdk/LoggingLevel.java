// Stand-in for the Chartboost SDK's log levels.
package com.chartboost.sdk;

public enum LoggingLevel { ALL, NONE }
