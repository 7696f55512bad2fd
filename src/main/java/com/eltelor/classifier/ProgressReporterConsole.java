/*
 * Writes each progress callback to standard output. worked adds to a running count and, once
 * beginTask has given a positive total, prints it as a percentage: with a total of 100, 25 calls
 * of worked(1) print 25.0.
 */
package com.eltelor.classifier;

public class ProgressReporterConsole implements ProgressReporter {
  private int total=0;
  private int tot_to_date=0;
  public void worked(int i) {
    tot_to_date+=i;
    // Without a positive total, only the raw count is printed.
    if(total>0)
      System.out.println("progess to date "+(tot_to_date*1.0/total*1.0)*100.0+" percent");
    else
      System.out.println("progess to date "+tot_to_date);
  }
  public void subTask(String s) {
    System.out.println("Entering phase: "+s);
  }
  public void done() {
    System.out.println("Task Complete");
  }
  public void beginTask(String mainTask, int totalWork) {
    System.out.println("Beginning Task "+mainTask);
    total=totalWork;
  }
}
