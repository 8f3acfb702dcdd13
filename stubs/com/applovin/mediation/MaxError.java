// Stand-in for AppLovin MAX's MaxError: a failed load or show (the stand-in network never fails).
package com.applovin.mediation;

public interface MaxError {
}
