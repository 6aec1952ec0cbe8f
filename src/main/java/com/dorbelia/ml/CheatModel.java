/*
 * Contract for a detector that maps normalized feature vectors to a score.
 */
package com.dorbelia.ml;

public interface CheatModel {
    String id();

    int featureSize();

    double predict(double[] normalizedFeatures);
}
