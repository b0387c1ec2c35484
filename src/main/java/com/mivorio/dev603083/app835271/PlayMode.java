package com.mivorio.dev603083.app835271;

/** How an episode is played: streamed from its URL, or downloaded first. */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
