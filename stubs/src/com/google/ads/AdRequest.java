// Stand-in for the legacy AdMob SDK's AdRequest: carries nothing.
package com.google.ads;

public class AdRequest {
}
