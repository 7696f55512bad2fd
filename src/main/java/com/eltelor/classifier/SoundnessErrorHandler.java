package com.eltelor.classifier;

/**
 * Receives the id of each concept found unsound.
 */
public interface SoundnessErrorHandler {

  void handleConsistencyError(int con_id);

}
