package com.amazonaws.regions;

/**
 * Stand-in for the AWS region list: only the region the app names.
 */
public enum Regions {
    US_EAST_2
}
