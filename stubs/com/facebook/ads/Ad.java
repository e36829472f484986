// Stand-in for Facebook Audience Network's Ad interface, the type its ad listeners receive.
package com.facebook.ads;

public interface Ad {

    void loadAd();

    void destroy();
}
