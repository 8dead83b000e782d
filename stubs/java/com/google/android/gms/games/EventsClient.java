// Stand-in for Google Play Games' EventsClient (com.google.android.gms.games); the app only keeps it.
package com.google.android.gms.games;

public class EventsClient
{
    EventsClient() {}
}
