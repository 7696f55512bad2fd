/*
 * Progress callbacks; the classifier reports phases, and reports each percent step as worked(1).
 */
package com.eltelor.classifier;

public interface ProgressReporter {
  public void worked(int i);
  public void subTask(String s);
  public void done();
  public void beginTask(String mainTask, int totalWork);
}
