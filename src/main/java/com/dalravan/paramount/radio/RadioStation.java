/*
 * Holds Deezer radio channel ids per station. MTV_HIP_HOP and BET share 162, so ids are not
 * unique.
 */
package com.dalravan.paramount.radio;

public enum RadioStation {

    MTV_HIP_HOP(162),
    MTV_ROCK(163),
    MTV_ELECTRO(2341),
    MTV_POP(165),
    BET(162),
    PARAMOUNT(37695),
    NICK(36201);

    public int channelId;

    RadioStation(int channelId) {
        this.channelId = channelId;
    }
}
