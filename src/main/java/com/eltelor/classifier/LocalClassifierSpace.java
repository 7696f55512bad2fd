package com.eltelor.classifier;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds concepts added after the main run. Batch mode only marks the space unclassified;
 * incremental mode classifies each added concept at once.
 */
public class LocalClassifierSpace implements Serializable {
  private static final boolean INCREMENTAL=true;
  private static final boolean BATCH=false;
  private boolean is_classified=false;
  private boolean classification_mode=BATCH;
  public void setClassificationMode(boolean b) { classification_mode=b; }
  private HashMap concepts=null;
  private Classifier classifier=null;
  LocalClassifierSpace(Classifier c) {
    classifier=c;
    init();
  }
  /**
   * A fresh, empty space counts as classified.
   */
  void init() {
    concepts=new HashMap();
    setIsClassified(true);
  }
  public HashMap getConcepts() {
    return concepts;
  }
  /**
   * Every concept is stored before any references are checked, so concepts in the same map may
   * refer to each other. Those already stored stay if a check fails. Then each one not yet
   * classified as another's dependency is added as by addConcept.
   */
  public void addConcepts(HashMap map) throws ClassifierException {
    Iterator it=map.values().iterator();
    while(it.hasNext()) {
      SemConcept c=(SemConcept)it.next();
      concepts.put(c.gid(),c);
    }
    Iterator it2=map.values().iterator();
    while(it2.hasNext()) {
      SemConcept c=(SemConcept)it2.next();
      if(!checkReferences(c))
        throw new ClassifierException(ClassifierException.CONCEPTHASINVALIDREFERENCES);
    }
    Iterator it3=map.values().iterator();
    while(it3.hasNext()) {
      SemConcept c=(SemConcept)it3.next();
      if(!c.hasBeenProcessed())
        addConcept(c);
    }
  }
  public boolean isClassified() {
    return is_classified;
  }
  void setIsClassified(boolean b) {
    is_classified=b;
  }
  /**
   * Stored before its references are checked, so it may refer to itself, and removed again if the
   * check fails. In incremental mode, any failure while classifying removes it again and is
   * rethrown as a ClassifierException.
   */
  public void addConcept(SemConcept c) throws ClassifierException {
    concepts.put(c.gid(),c);
    if(!checkReferences(c)) {
      concepts.remove(c.gid());
      throw new ClassifierException(ClassifierException.CONCEPTHASINVALIDREFERENCES);
    }
    if(classification_mode==INCREMENTAL) {
      try {
        classifier.classify(c);
      } catch(Throwable t) {
        concepts.remove(c.gid());
        throw new ClassifierException(ClassifierException.BUGINCODE);
      }
    } else
      is_classified=false;
  }
  public SemConcept getConcept(Integer id) {
    return (SemConcept)concepts.get(id);
  }
  private boolean checkReferences(SemConcept c) {
    Iterator sups=c.getDefSups().iterator();
    while(sups.hasNext()) {
      if(!conceptExists(((SemConcept)sups.next()).gid()))
        return false;
    }
    Iterator rvals=c.getDefRoles().iterator();
    while(rvals.hasNext()) {
      SemRole role=(SemRole)rvals.next();
      if(role.hasDisjunctiveValues()) {
        Iterator it=role.getDisjuncts().iterator();
        while(it.hasNext()) {
          SemConcept con=(SemConcept)it.next();
          if(!conceptExists(con.gid()))
            return false;
        }
      } else
        if(!conceptExists(role.getValue().gid()))
          return false;
    }
    return true;
  }
  /**
   * Searches the local space first, then the classifier's main map.
   */
  private boolean conceptExists(Integer id) {
    if(getConcept(id)!=null)
      return true;
    if(classifier.getConcept(id)!=null)
      return true;
    return false;
  }

}
