// Stand-in for the ad network's settings, which are not part of this project.
package com.mivorio.dev603083.app835271;

public class AdConfig {
    public enum AdPlacement {
        CONTENT
    }
}
