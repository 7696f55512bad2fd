package com.eltelor.classifier;

/**
 * Receives an integer code for each consistency error reported.
 */
public interface SoundnessErrorHandler {

  void handleConsistencyError(int errorCode);

}
