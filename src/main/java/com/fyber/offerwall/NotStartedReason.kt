package com.fyber.offerwall

/** Why an adapter was not started when a fetch reached it. */
class NotStartedReason(val text: String)
