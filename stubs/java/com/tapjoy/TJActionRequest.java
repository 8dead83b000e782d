// Stand-in for the Tapjoy SDK's action request (a reward or purchase the content asks for).
package com.tapjoy;

public interface TJActionRequest {
}
