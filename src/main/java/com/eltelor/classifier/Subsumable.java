package com.eltelor.classifier;

/**
 * Implementations may cast the subsumee to their own type, as SemRole does.
 */
public interface Subsumable {

  // Return true if this 'subsumes' the given parameter. We call this parameter a subsumee.
  boolean subsumesP(Subsumable subsumee);

}
