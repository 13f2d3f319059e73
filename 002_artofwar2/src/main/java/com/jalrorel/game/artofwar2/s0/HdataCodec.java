package com.jalrorel.game.artofwar2.s0;

/**
 * Decoder of the hidden settings values that the licence check reads. Its scheme is not in this
 * tree, so it decodes nothing.
 */
final class HdataCodec {

    /**
     * Always null, so every caller must handle a null result.
     */
    static byte[] decode(String data, int key, boolean prefixed) {
        return null;
    }
}
