// Stand-in for Google Play Games' PlayersClient (com.google.android.gms.games); the app only keeps it.
package com.google.android.gms.games;

public class PlayersClient
{
    PlayersClient() {}
}
