package com.eltelor.classifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;

/**
 * Sets the singleton Classifier up afresh for each test and builds a small terminology:
 * 1 body part, 2 heart (part-of 7 chest), 7 chest, 3 disorder, 4 heart disease (defined: disorder and
 * some location heart), 5 myocardial lesion (primitive: disorder and some direct-location heart) and
 * 6 body part disorder (defined: disorder and some location body part).
 */
public abstract class ClassifierTestBase {
  static final int LOCATION=1, DIRECT_LOCATION=2, PART_OF=3;
  static final int SOME=OntylogSchema.SOME, NOTSOME=OntylogSchema.NOTSOME;
  Classifier classifier;
  OntylogSchema schema;
  HashMap concepts;
  SemConcept top;
  /** What the handlers were told, in order. */
  List events;

  @Before
  public void setUpClassifier() {
    classifier=Classifier.getInstance();
    SemConcept.classifier=classifier;
    schema=new OntylogSchema();
    schema.addRoleType("location",LOCATION,1,1);
    schema.addRoleType("direct-location",DIRECT_LOCATION,LOCATION,1,1);
    schema.addRoleType("part-of",PART_OF,1,1);
    concepts=new HashMap();
    top=new SemConcept(Integer.valueOf(0));
    concepts.put(top.gid(),top);
    classifier.setSchema(schema);
    classifier.setTop(top);
    classifier.setConcepts(concepts);
    events=new ArrayList();
    classifier.setEqErrorHandler((con,other) -> events.add("eq "+con+" "+other));
    classifier.setSoundnessErrorHandler(id -> events.add("unsound "+id));
    classifier.setCycleErrorHandler(culprits -> events.add("cycle "+culprits.size()));
    classifier.getLocalSpace().init();
    classifier.getLocalSpace().setClassificationMode(false);
  }

  SemConcept concept(int id, boolean primitive, int... sups) {
    SemConcept c=new SemConcept(Integer.valueOf(id));
    c.setPrimitive(primitive);
    for(int i=0; i<sups.length; i++)
      c.addDefSup(get(sups[i]));
    concepts.put(c.gid(),c);
    return c;
  }

  SemRole role(SemConcept con, int roleId, int mod, int value, int group) {
    SemRole r=new SemRole(con.gid().intValue(),roleId,mod,get(value),group);
    con.addDefRole(r);
    return r;
  }

  SemConcept get(int id) {
    return classifier.getConcept(Integer.valueOf(id));
  }

  void heartTerminology() {
    concept(1,true,0);
    concept(7,true,1);
    role(concept(2,true,1),PART_OF,SOME,7,0);
    concept(3,true,0);
    role(concept(4,false,3),LOCATION,SOME,2,0);
    role(concept(5,true,3),DIRECT_LOCATION,SOME,2,0);
    role(concept(6,false,3),LOCATION,SOME,1,0);
  }

  /** The sorted ids of a list of concepts, e.g. "[4, 6]". */
  static String ids(List cons) {
    List res=new ArrayList();
    for(Iterator it=cons.iterator(); it.hasNext();)
      res.add(((SemConcept)it.next()).gid());
    Collections.sort(res);
    return res.toString();
  }
}
