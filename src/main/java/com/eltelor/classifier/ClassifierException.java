/*
 * Checked exception for classifier failures, with a message and an optional cause. The local
 * classifier space throws it with the invalid-reference message, or with the code-bug message when
 * classifying fails.
 */
package com.eltelor.classifier;

public class ClassifierException extends Exception {
  public static final String CONCEPTHASINVALIDREFERENCES="Concept has invalid references";
  public static final String CONCEPTMUSTHAVENAME="Concept must have a name";
  public static final String BUGINCODE="Possible code bug, please call Pat Doe (555)-010-0100 x100 at example dot example or send stack trace";
  public ClassifierException(String msg) {
    super(msg);
  }
  public ClassifierException(String msg, Throwable throwable) {
    super(msg, throwable);
  }
}
