// Stand-in for the AdMob SDK's Ad type (ad service, not rebuilt): an ad the listener is told about.
package com.google.ads;

public interface Ad {
}
