package com.eltelor.classifier;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Singleton that checks concepts for definitional cycles and then classifies them. Loggers,
 * handlers and progress counters are transient, so after deserialization they are rebuilt or start
 * out empty or zero.
 */
public class Classifier implements Serializable {

  /**
   * Named after the simple class name, e.g. "Classifier". Because it is transient, getLog
   * recreates it after deserialization.
   */
  private transient Logger log=Logger.getLogger(getClass().getName().substring(getClass().getName().lastIndexOf(".")+1));
  private static Classifier ourInstance;
  /**
   * Creating the instance also stores it in SemConcept.classifier, so concepts can reach the
   * classifier statically.
   */
  public static synchronized Classifier getInstance() {
    if(ourInstance==null) {
      ourInstance=new Classifier();
      SemConcept.classifier=ourInstance;
    }
    return ourInstance;
  }
  /**
   * A deserialized classifier takes over the static SemConcept.classifier link. A read error
   * reaches the caller, and the link is then left as it was.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    SemConcept.classifier=this;
  }
  public void setEqErrorHandler(EqErrorHandler eh) {
    eq_handler=eh;
  }
  public void setCycleErrorHandler(CycleErrorHandler eh) {
    cyc_handler=eh;
  }
  public void setSoundnessErrorHandler(SoundnessErrorHandler sh) {
    snd_handler=sh;
  }
  public void setConcepts(HashMap cons) {
    concepts=cons;
  }
  public OntylogSchema getSchema() {
    return schema;
  }
  public void setSchema(OntylogSchema types) {
    schema=types;
  }
  public SemConcept getTop() {
    return TOP;
  }
  public void setTop(SemConcept con) {
    TOP=con;
  }
  /**
   * Looks in the main concept map first and falls back to the local space.
   */
  public SemConcept getConcept(Integer n) {
    SemConcept con=(SemConcept)concepts.get(n);
    if(con==null)
      con=getLocalSpace().getConcept(n);
    return con;
  }
  /**
   * Private so that getInstance is the only way to create one. The log file is named after the
   * logger, e.g. "Classifier.xml". If it cannot be created, a message goes to stdout and
   * construction still completes.
   */
  private Classifier() {
    try {
      getLog().addHandler(new FileHandler(getLog().getName()+".xml"));
    } catch(IOException e) {
      System.out.println(LOGFILECREATEERROR);
    }
  }
  /**
   * The transient logger is null after deserialization, so it is rebuilt here on first use. The
   * named logger is shared, so it gets a file handler only if it has no handler yet.
   */
  public Logger getLog() {
    if(log==null) {
      log=Logger.getLogger(getClass().getName().substring(getClass().getName().lastIndexOf(".")+1));
      try {
        if(log.getHandlers().length==0)
          log.addHandler(new FileHandler(log.getName()+".xml"));
      } catch(IOException e) {
        System.out.println(LOGFILECREATEERROR);
      }    
    }
    return log;
  }
  /**
   * Cycle check first: if any cycle is found, classification is skipped and the flag is cleared
   * for the next run. The check clears the processed flag again on the concepts it found
   * unprocessed, and TOP is then marked processed so it is never classified itself.
   */
  public void classifyAll(ProgressReporter mon) {
    HashMap cons=null; 
    if(use_local) 
      cons=local_space.getConcepts();
    else
      cons=concepts;
    mon.beginTask("Classification",100);
    getLog().info(CYCLEPHASE);
    mon.subTask("Checking for Cycles");
    checkForCycles(cons);
    getLog().info(ENDCYCLEPHASE);
    if(cycles_exist) {
      mon.done();
      cycles_exist=false;
      return;
    }
    TOP.setProcessed(true);
    initMonitor(mon);
    // Snapshot, because classify can remove equivalent concepts from the concept map while this
    // loop runs.
    Object [] coll=cons.values().toArray();
    mon.subTask("Now Classifying");
    for(int i=0; i<coll.length; i++) {
      SemConcept c=(SemConcept)coll[i];
      // A concept may already have been classified recursively as a dependency of an earlier one.
      if(!c.hasBeenProcessed()) {
        classify(c);
        c.setProcessed(true);
      }
    }
  }
  /**
   * Unsoundness passes from a definitional dependency to the concept that refers to it.
   */
  private void checkOkToProceed(SemConcept check, SemConcept con) {
    if(!check.isSound())
      con.markUnSound();
  }
  /**
   * Depth-first: every defining superconcept and role value is placed before con itself, so
   * con.classify(TOP) sees them. A cycle would recurse without end, which is why classifyAll
   * rejects cycles first.
   */
  void classify(SemConcept con) {
    curr_depth++;
    if(curr_depth > max_depth)
      max_depth=curr_depth;
    ArrayList al=con.getDefSups();
    for(int i=0; i<al.size(); i++) {
      SemConcept sc=(SemConcept)al.get(i);
      if(!sc.hasBeenProcessed()) {
        classify(sc);
      }
      checkOkToProceed(sc, con);
    }
    al=con.getDefRoles();
    for(int j=0; j<al.size(); j++) {
      SemRole r=(SemRole)al.get(j);
      if(r.hasDisjunctiveValues()) {
        Iterator it=r.getDisjuncts().iterator();
        while(it.hasNext()) {
          SemConcept c=(SemConcept)it.next();
          if(!c.hasBeenProcessed())
            classify(c);
          checkOkToProceed(c, con);
        }
      } else {
        SemConcept rv=r.getValue();
        if(!rv.hasBeenProcessed())
          classify(rv);
        checkOkToProceed(rv, con);
      }
    }
    if(con.isSound()) {
      SemConcept temp_con=con.classify(TOP);
      // A different result means con is equivalent to an existing concept. The handler is told,
      // and con leaves the main map. Otherwise con is put in it, since a local concept classified
      // at once is not there yet, so that a save keeps it along with the links to it.
      if(temp_con != con) {
        if(eq_handler != null)
          eq_handler.handleEq(con.gid(), temp_con.gid());
        concepts.remove(con.gid());
      } else {
        concepts.put(con.gid(),con);
        if(!temp_con.isSound() && snd_handler != null) {
          snd_handler.handleConsistencyError(temp_con.gid());
        }
      }
    }
    con.setProcessed(true);
    curr_depth--;
    checkMonitor();
  }
  /**
   * Created on the first getLocalSpace call and not serialized.
   */
  private transient LocalClassifierSpace local_space=null;
  public LocalClassifierSpace getLocalSpace() {
    if(local_space==null) {
      local_space=new LocalClassifierSpace(this);
      local_space.setIsClassified(true);
    }
    return local_space;
  }
  /**
   * Unprocessed local concepts are also put in the main map, so they count towards the progress
   * total and stay reachable there. classifyAll then walks only the local map while use_local is
   * set. Those still unprocessed after it, because a cycle stopped the run, leave the main map
   * again and the space stays unclassified.
   */
  public void classifyLocalClassifierSpace(ProgressReporter mon) {
    Iterator it=local_space.getConcepts().values().iterator();
    while(it.hasNext()) {
      SemConcept con=(SemConcept)it.next();
      if(con.hasBeenProcessed())
        continue;
      concepts.put(con.gid(),con);
    }
    use_local=true;
    classifyAll(mon);
    boolean classified=true;
    it=local_space.getConcepts().values().iterator();
    while(it.hasNext()) {
      SemConcept con=(SemConcept)it.next();
      if(con.hasBeenProcessed())
        continue;
      concepts.remove(con.gid());
      classified=false;
    }
    local_space.setIsClassified(classified);
    use_local=false;
  }
  /**
   * Reverses local additions. Each concept is unlinked from the hierarchy, dropped from the main
   * map and marked unprocessed so it can be classified again.
   */
  public void clearLocalClassifierSpace() {
    HashMap hm=getLocalSpace().getConcepts();
    Object [] cons=hm.values().toArray();
    for(int i=0; i<cons.length; i++) {
      SemConcept con=(SemConcept)cons[i];
      detachConcept(con); 
      concepts.remove(con.gid());
      con.setProcessed(false);
    }
    local_space.init();
  }
  /**
   * Splices con out of the hierarchy. Example: with A under con under B, A loses con and gains B
   * as a direct superconcept unless it already has B as a superconcept. con's direct superconcepts
   * are then reset to its defining ones.
   */
  private void detachConcept(SemConcept con) {
    ArrayList dirSubs=con.getDirSubs();
    ArrayList dirSups=con.getDirSups();
    Object [] dsba=dirSubs.toArray();
    for(int j=0; j<dsba.length; j++) {
      SemConcept sub=(SemConcept)dsba[j];
      sub.deleteDirSup(con);
      Object [] dsbsa=dirSups.toArray();
      for(int k=0; k<dsbsa.length; k++) {
        if(!sub.isSuperConcept((SemConcept)dsbsa[k]))
          sub.addDirSup((SemConcept)dsbsa[k]);
      }
    }
    Object [] dsa=dirSups.toArray();
    for(int i=0; i<dsa.length; i++) 
      con.deleteDirSup((SemConcept)dsa[i]);
    Iterator it = con.getDefSups().iterator();
    while(it.hasNext())
      con.getDirSups().add(it.next());
  }
  private boolean cycles_exist=false;
  /**
   * Uses the processed flag as a visited mark, then clears it again on the concepts that were
   * unprocessed before, so those are classified and the ones already classified are not.
   */
  private void checkForCycles(HashMap cons) {
    ArrayList fresh=new ArrayList();
    Iterator it=cons.values().iterator();
    while(it.hasNext()) {
      SemConcept c=(SemConcept)it.next();
      if(!c.hasBeenProcessed())
        fresh.add(c);
    }
    Iterator all_cons=cons.values().iterator();
    while(all_cons.hasNext()) {
      SemConcept c=(SemConcept)all_cons.next();
      if(c.hasBeenProcessed())
        continue;
      Stack visited=new Stack();
      checkForCycles(c, visited);
      c.setProcessed(true);
    }  
    Iterator iter=fresh.iterator();
    while(iter.hasNext())
      ((SemConcept)iter.next()).setProcessed(false); // reset
  }
  /**
   * Entries are [concept, role id] pairs, compared by concept identity.
   */
  private boolean containsNode(Stack visited, SemConcept con) {
    Iterator iter=visited.iterator();
    while(iter.hasNext()) {
      Object [] ia=(Object [])iter.next();
      if(ia[0] == con)
        return true;
    }
    return false;
  }
  /**
   * visited is the current path as [concept, role id] pairs, with -1 marking a superconcept edge.
   * When con is already on the path, entries are popped back to con's own entry. The popped
   * entries form the reported cycle. The isEmpty guards in callers keep their pops from failing
   * once a report has emptied the stack.
   */
  private void checkForCycles(SemConcept con, Stack visited) {
    if(containsNode(visited, con)) {
      cycles_exist=true;
      ArrayList culprits=new ArrayList();
      boolean done=false;
      while(!done) {
        Object [] ia=(Object [])visited.pop();
        if(ia[0] == con) {
          done=true;
          ((SemConcept)ia[0]).setProcessed(true); 
        }
        culprits.add(ia);
      }
      if(cyc_handler != null)
        cyc_handler.handleCycle(culprits);
      logCycle(culprits);
    }
    ArrayList al=con.getDefSups();
    for(int i=0; i<al.size(); i++) {
      SemConcept sc=(SemConcept)al.get(i);
      if(!sc.hasBeenProcessed()) {
        Object [] ia=new Object[2];
        ia[0]=con;
        ia[1]=new Integer(-1);  // -1 for atomic
        visited.push(ia);
        checkForCycles(sc, visited);
        if(!visited.isEmpty())
          visited.pop();
      }
    }
    al=con.getDefRoles();
    for(int j=0; j<al.size(); j++) {
      SemRole r=(SemRole)al.get(j);
      if(r.hasDisjunctiveValues()) {
        Iterator it=r.getDisjuncts().iterator();
        while(it.hasNext()) {
          SemConcept c=(SemConcept)it.next();
          checkForRecurse(con, r, visited, c);
        }
      } else {
        SemConcept rv=r.getValue();
        checkForRecurse(con, r, visited, rv);
      }
    }
    con.setProcessed(true);
  }
  /**
   * The same push, recurse, pop step as for superconcepts, with the edge tagged by the role's id.
   */
  private void checkForRecurse(SemConcept con, SemRole r, Stack visited, SemConcept c) {
    if(!c.hasBeenProcessed()) {
      Object [] ia=new Object[2];
      ia[0]=con;
      ia[1]=new Integer(r.getId());
      visited.push(ia);
      checkForCycles(c, visited);
      if(!visited.isEmpty())
        visited.pop();
    }
  }
  private void logCycle(ArrayList culprits) {
    Iterator iter=culprits.iterator();
    while(iter.hasNext()) {
      Object [] ia=(Object [])iter.next();
      int con_id=((SemConcept)(ia[0])).gid();
      int role_id=((Integer)(ia[1])).intValue();
      getLog().severe("Concept "+con_id+" participates in a cycle through role "+role_id);
    }
  }
  /**
   * total is the main map's size, which during local classification includes the copied local
   * concepts.
   */
  private void initMonitor(ProgressReporter mon) {
    monitor=mon;
    total=concepts.size();
    count=0;
    p_comp=0;
  }
  /**
   * Each classified concept raises the percentage; passing the next whole percent reports one
   * unit, and every 10% is logged. Example: with total 200 each concept adds 0.5%, so worked(1)
   * fires on about every other concept.
   */
  private void checkMonitor() {
    if(monitor != null) {
      double cp=(++count * 1.0/(total * 1.0))*100.0;
      if(cp > p_comp) {
        if(p_comp%10 == 0)
          getLog().info("finished "+p_comp+"%");
        monitor.worked(1);
        p_comp++;
      }
    }
  }
  private SemConcept TOP=null;
  private HashMap concepts=null;
  private OntylogSchema schema=null;
  private transient ProgressReporter monitor=null;
  private transient EqErrorHandler eq_handler=null;
  private transient CycleErrorHandler cyc_handler=null;
  private transient SoundnessErrorHandler snd_handler=null;
  private transient int max_depth=0;
  private transient int curr_depth=0;
  private transient int total=0;
  private transient int p_comp=0;
  private transient int count=0;
  /**
   * True only while classifyLocalClassifierSpace runs; it points classifyAll at the local map.
   */
  private boolean use_local=false;
  private final String LOGFILECREATEERROR="Couldn't create log file, check permissions or disk space";
  private final String CYCLEPHASE="Begin checking for cycles...";
  private final String ENDCYCLEPHASE="Finished checking for cycles...";
  public void setLog(Logger log) {
    this.log=log;
  }
}
