/*
 * Builds a tiny concept hierarchy, hands it to the shared Classifier, classifies everything, then
 * prints each concept's direct superconcepts in id order. Concepts go into one map keyed by id,
 * and the classifier is given that same map. The handlers print equivalences, unsound concepts and
 * cycles by looking names up in NAMES, so ids must stay within 0 to 7.
 */
import com.eltelor.classifier.*;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Classifies a small terminology and prints each concept's direct superconcepts.
 * Run from the project root: mvn -q compile && java -cp target/classes example/Example.java
 */
public class Example {
  static final String[] NAMES={"TOP","Body part","Heart","Disorder","Heart disease","Cardiac disorder","Heart lesion","Impossible disorder"};
  static final HashMap concepts=new HashMap();

  /**
   * Looks the superconcept up by id in the shared map, so a concept must be created after its
   * parent; an unknown id would hand null to addDefSup.
   */
  static SemConcept concept(int id, boolean primitive, int sup) {
    SemConcept c=new SemConcept(Integer.valueOf(id));
    c.setPrimitive(primitive);
    c.addDefSup((SemConcept)concepts.get(Integer.valueOf(sup)));
    concepts.put(c.gid(),c);
    return c;
  }

  public static void main(String[] args) {
    OntylogSchema schema=new OntylogSchema();
    schema.addRoleType("location",1,1,1);
    // The extra argument 1 makes location the parent role; the last two are domain and range, as
    // for location.
    schema.addRoleType("direct-location",2,1,1,1);   // a sub-role of location

    SemConcept top=new SemConcept(Integer.valueOf(0));
    concepts.put(top.gid(),top);
    concept(1,true,0);
    SemConcept heart=concept(2,true,1);
    concept(3,true,0);
    // Heart disease and Cardiac disorder get the same definition, so the equivalence handler can
    // fire for that pair; Heart lesion uses the sub-role.
    int[][] defined={{4,1},{5,1},{6,2}};             // concept id, role id
    for(int i=0; i<defined.length; i++) {
      SemConcept c=concept(defined[i][0],false,3);
      c.addDefRole(new SemRole(defined[i][0],defined[i][1],OntylogSchema.SOME,heart,0));
    }
    // Some and not-some location on the same value heart; if the classifier marks this unsound,
    // the loop below prints it as not placed.
    SemConcept impossible=concept(7,true,3);
    impossible.addDefRole(new SemRole(7,1,OntylogSchema.SOME,heart,0));
    impossible.addDefRole(new SemRole(7,1,OntylogSchema.NOTSOME,heart,0));

    Classifier classifier=Classifier.getInstance();
    classifier.setSchema(schema);
    classifier.setTop(top);
    classifier.setConcepts(concepts);
    classifier.setEqErrorHandler(new EqErrorHandler() {
      public void handleEq(int con_id, int other_id) {
        System.out.println("Equivalent: "+NAMES[con_id]+" = "+NAMES[other_id]);
      }
    });
    classifier.setSoundnessErrorHandler(new SoundnessErrorHandler() {
      public void handleConsistencyError(int con_id) {
        System.out.println("Unsound: "+NAMES[con_id]);
      }
    });
    classifier.setCycleErrorHandler(new CycleErrorHandler() {
      public void handleCycle(ArrayList culprits) {
        System.out.println("Cycle through "+culprits.size()+" concepts");
      }
    });
    classifier.classifyAll(new ProgressReporterConsole());

    // The TreeMap copy orders output by Integer id and is taken after classification, so a concept
    // the classifier removed from the map is not printed.
    Iterator it=new TreeMap(concepts).values().iterator();
    while(it.hasNext()) {
      SemConcept c=(SemConcept)it.next();
      if(c==top)
        continue;
      if(!c.isSound()) {
        System.out.println(NAMES[c.gid().intValue()]+" is not placed");
        continue;
      }
      String sups="";
      for(Iterator s=c.getDirSups().iterator(); s.hasNext();)
        sups+=" ["+NAMES[((SemConcept)s.next()).gid().intValue()]+"]";
      System.out.println(NAMES[c.gid().intValue()]+" is under"+sups);
    }
  }
}
