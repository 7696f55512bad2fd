/*
 * Told when a classified concept equals one already present; the new concept's id comes first.
 */
package com.eltelor.classifier;

public interface EqErrorHandler {
  public void handleEq(int con_id, int other_id);
}
