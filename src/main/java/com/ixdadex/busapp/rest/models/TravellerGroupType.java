package com.ixdadex.busapp.rest.models;

/**
 * Who travels on a booking's seats.
 */
public enum TravellerGroupType {
    MALE_ONLY, FEMALE_ONLY, MIXED
}
