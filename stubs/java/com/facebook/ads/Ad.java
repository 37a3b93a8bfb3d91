// Stand-in for Facebook Audience Network's Ad (com.facebook.ads): what the listeners are given.
package com.facebook.ads;

public interface Ad {
}
