package com.google.ads;

/**
 * Stand-in for the ad SDK's request (an ad service, not rebuilt here); it carries nothing.
 */
public class AdRequest {
}
