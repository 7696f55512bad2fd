/*
 * Receives each cycle found; every culprit is an Object[] pairing a concept with a role id, -1
 * meaning a defining supertype.
 */
package com.eltelor.classifier;

import java.util.ArrayList;

public interface CycleErrorHandler {
  public void handleCycle(ArrayList culprits);
}
