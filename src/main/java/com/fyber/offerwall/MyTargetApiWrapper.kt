package com.fyber.offerwall

/** The myTarget SDK as [MyTargetAdapter] reaches it; the adapter calls the SDK's statics directly. */
class MyTargetApiWrapper
