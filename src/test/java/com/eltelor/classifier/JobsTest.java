/*
 * Runs each classifier job end to end, mostly on the heart terminology from the base class: full
 * classification, equivalence and unsoundness reports, cycle handling, progress output, batch and
 * incremental local spaces, reference checks, clearing, serialization, the schema, subsumption
 * queries, role forms and the log. Each test starts from the singleton that the base setup resets.
 * Results are then read back through getDirSups, getDirSubs, getCompRoles and the events list the
 * handlers fill. Local concepts are built outside the shared map and reach the hierarchy only
 * through the LocalClassifierSpace.
 */
package com.eltelor.classifier;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** One test for each job of ../shared/jobs.md, numbered as there. */
public class JobsTest extends ClassifierTestBase {

  /** Local concept 10: heart disease and some direct-location heart, defined. */
  SemConcept myocardialDisease() {
    // Built by hand instead of through concept() so it stays out of the shared map. Being defined
    // and narrower than heart disease, it takes 5 as a subconcept once classified.
    SemConcept c=new SemConcept(Integer.valueOf(10));
    c.setPrimitive(false);
    c.addDefSup(get(4));
    c.addDefRole(new SemRole(10,DIRECT_LOCATION,SOME,get(2),0));
    return c;
  }

  @Test
  public void job1ClassifyPlacesConceptsBetweenSubsumersAndSubsumees() {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    // Heart is a body part, so 4 (some location heart) falls under 6 (some location body part),
    // not directly under 3.
    assertEquals("[6]",ids(get(4).getDirSups()));
    assertEquals("[4]",ids(get(6).getDirSubs()));
    assertEquals("[3]",ids(get(6).getDirSups()));
    // 5 uses direct-location, a sub-role of location, so 4 subsumes it even though 5 is primitive.
    assertEquals("[4]",ids(get(5).getDirSups()));
    // Heart and chest sit below body part, so only 1 and 3 are direct children of top.
    assertEquals("[1, 3]",ids(top.getDirSubs()));
    // Computed roles print as concept id, group, modifier, role name and value id.
    assertEquals("[5 0 some direct-location 2]",get(5).getCompRoles().toString());
    assertTrue(events.isEmpty());
  }

  @Test
  public void job2EquivalentConceptIsReportedAndLeavesTheMap() {
    heartTerminology();
    // Concept 8 repeats 4's definition, so the handler gets the newcomer first and the earlier
    // concept second, and 8 is removed from the map the test passed in.
    role(concept(8,false,3),LOCATION,SOME,2,0);
    // 9 was stated under 8; with 8 gone it is placed under 4 instead.
    SemConcept statedUnder=concept(9,true,8);
    classifier.classifyAll(new ProgressReporterConsole());
    assertEquals("[eq 8 4]",events.toString());
    assertNull(concepts.get(Integer.valueOf(8)));
    assertEquals("[5, 9]",ids(get(4).getDirSubs()));
    assertEquals("[4]",ids(statedUnder.getDirSups()));
  }

  @Test
  public void job3UnsoundConceptAndItsDependentsAreNotPlaced() {
    heartTerminology();
    // Concept 8 says some location heart and not some location body part; since heart is a body
    // part the two roles clash.
    SemConcept bad=concept(8,true,3);
    role(bad,LOCATION,SOME,2,0);
    role(bad,LOCATION,NOTSOME,1,0);
    // The dependent is marked unsound too, yet only 8 is reported to the handler.
    SemConcept dependent=concept(9,true,8);
    classifier.classifyAll(new ProgressReporterConsole());
    assertEquals("[unsound 8]",events.toString());
    assertFalse(dependent.isSound());
    // Neither 8 nor 9 is placed, so the subconcepts of 4 and 6 are as in job 1.
    assertEquals("[5]",ids(get(4).getDirSubs()));
    assertEquals("[4]",ids(get(6).getDirSubs()));
  }

  @Test
  public void job4CycleIsReportedLoggedAndStopsClassification() {
    heartTerminology();
    // 9 points at 8 through location while 8 is stated under 9, a loop through one role and one
    // superconcept link.
    SemConcept a=concept(8,true,3);
    role(concept(9,true,3),LOCATION,SOME,8,0);
    a.addDefSup(get(9));
    final List severe=new ArrayList();
    Handler capture=new Handler() {
      public void publish(LogRecord r) { if(r.getLevel()==Level.SEVERE) severe.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    classifier.getLog().addHandler(capture);
    final List culprits=new ArrayList();
    // Replaces the base handler to keep the culprit list itself: each entry is an Object[] of the
    // concept and the role id of its link, with -1 for a stated superconcept.
    classifier.setCycleErrorHandler(c -> culprits.addAll(c));
    try {
      classifier.classifyAll(new ProgressReporterConsole());
    } finally {
      classifier.getLog().removeHandler(capture);
    }
    assertEquals(2,culprits.size());
    Object[] first=(Object[])culprits.get(0);
    Object[] second=(Object[])culprits.get(1);
    assertSame(get(9),first[0]);
    assertEquals(Integer.valueOf(LOCATION),first[1]);
    assertSame(a,second[0]);
    assertEquals(Integer.valueOf(-1),second[1]);
    assertEquals("[Concept 9 participates in a cycle through role 1, Concept 8 participates in a cycle through role -1]",severe.toString());
    // A cycle halts classification before anything is placed, so even 1 and 3 are missing under
    // top.
    assertEquals("[]",ids(top.getDirSubs()));
  }

  @Test
  public void job5ProgressIsPrinted() {
    heartTerminology();
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    PrintStream old=System.out;
    // Redirects standard output into a buffer; the finally restores it so a failing run does not
    // swallow later output.
    System.setOut(new PrintStream(out,true));
    try {
      classifier.classifyAll(new ProgressReporterConsole());
    } finally {
      System.setOut(old);
    }
    String printed=out.toString();
    // Phases are announced before the first progress line; the misspelt word is matched exactly as
    // printed.
    assertTrue(printed,printed.startsWith("Beginning Task Classification"+System.lineSeparator()
        +"Entering phase: Checking for Cycles"+System.lineSeparator()
        +"Entering phase: Now Classifying"+System.lineSeparator()
        +"progess to date 1.0 percent"));
    // The percentage is compared as Java prints the double, including its rounding tail, so
    // changing how progress is accumulated changes this text.
    assertTrue(printed,printed.contains("progess to date 7.000000000000001 percent"));
  }

  @Test
  public void job6LocalBatchClassification() throws Exception {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    LocalClassifierSpace space=classifier.getLocalSpace();
    SemConcept c=myocardialDisease();
    // The base setup leaves the space in batch mode, so adding records the concept without
    // classifying it; getDirSups still reports the stated superconcept 4.
    space.addConcept(c);
    assertFalse(space.isClassified());
    assertEquals("[4]",ids(c.getDirSups()));
    // After the batch run, 10 sits between 4 and 5, taking 5 from directly under 4.
    classifier.classifyLocalClassifierSpace(new ProgressReporterConsole());
    assertTrue(space.isClassified());
    assertEquals("[4]",ids(c.getDirSups()));
    assertEquals("[10]",ids(get(5).getDirSups()));
    assertEquals("[10]",ids(get(4).getDirSubs()));
    SemConcept valve=new SemConcept(Integer.valueOf(11));
    valve.addDefSup(get(2));
    // A second batch run places the new concept and leaves earlier placements as they were.
    space.addConcept(valve);
    classifier.classifyLocalClassifierSpace(new ProgressReporterConsole());
    assertEquals("[10]",ids(get(4).getDirSubs()));
    assertEquals("[11]",ids(get(2).getDirSubs()));
    SemConcept looped=new SemConcept(Integer.valueOf(12));
    // A concept that is its own superconcept forms a one-member cycle: the handler gets one
    // culprit, the space stays unclassified and 12 never enters the shared map.
    looped.addDefSup(looped);
    space.addConcept(looped);
    classifier.classifyLocalClassifierSpace(new ProgressReporterConsole());
    assertEquals("[cycle 1]",events.toString());
    assertFalse(space.isClassified());
    assertNull(concepts.get(Integer.valueOf(12)));
  }

  @Test
  public void job7LocalIncrementalClassification() throws Exception {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    LocalClassifierSpace space=classifier.getLocalSpace();
    // Incremental mode classifies on each add, so 5 moves under 10 without a call to
    // classifyLocalClassifierSpace.
    space.setClassificationMode(true);
    space.addConcept(myocardialDisease());
    assertEquals("[10]",ids(get(5).getDirSups()));
    SemConcept unknownRole=new SemConcept(Integer.valueOf(11));
    unknownRole.addDefSup(get(3));
    // Role 99 is not in the schema; the add fails with the BUGINCODE message and the concept is
    // not kept in the space.
    unknownRole.addDefRole(new SemRole(11,99,SOME,get(2),0));
    try {
      space.addConcept(unknownRole);
      fail();
    } catch(ClassifierException e) {
      assertEquals(ClassifierException.BUGINCODE,e.getMessage());
    }
    assertNull(space.getConcept(Integer.valueOf(11)));
    SemConcept infarction=new SemConcept(Integer.valueOf(12));
    infarction.addDefSup(get(10));
    HashMap more=new HashMap();
    more.put(infarction.gid(),infarction);
    // addConcepts takes a map of id to concept; 12 is stated under the local concept 10 and lands
    // beside 5.
    space.addConcepts(more);
    assertEquals("[5, 12]",ids(get(10).getDirSubs()));
    // A serialization round trip keeps the local placement of 5 under 10.
    assertEquals("[10]",ids(saveAndRestore(classifier).getConcept(Integer.valueOf(5)).getDirSups()));
  }

  @Test
  public void job8InvalidReferenceIsRejected() {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    SemConcept c=new SemConcept(Integer.valueOf(10));
    c.addDefSup(get(3));
    // The value concept 42 was never registered with the classifier, so the add is refused.
    c.addDefRole(new SemRole(10,LOCATION,SOME,new SemConcept(Integer.valueOf(42)),0));
    try {
      classifier.getLocalSpace().addConcept(c);
      fail();
    } catch(ClassifierException e) {
      assertEquals("Concept has invalid references",e.getMessage());
    }
  }

  @Test
  public void job9ClearingTheLocalSpaceRestoresTheHierarchy() throws Exception {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    SemConcept disease=myocardialDisease();
    SemConcept infarction=new SemConcept(Integer.valueOf(11));
    // Both local concepts go in through one map, so 11 may name 10 as its superconcept whatever
    // order the HashMap yields them in.
    infarction.addDefSup(disease);
    HashMap local=new HashMap();
    local.put(infarction.gid(),infarction);
    local.put(disease.gid(),disease);
    classifier.getLocalSpace().addConcepts(local);
    assertFalse(classifier.getLocalSpace().isClassified());
    classifier.classifyLocalClassifierSpace(new ProgressReporterConsole());
    assertEquals("[5, 11]",ids(disease.getDirSubs()));
    // Clearing removes every local concept and undoes their placements: 5 returns under 4 and 10
    // can no longer be looked up.
    classifier.clearLocalClassifierSpace();
    assertEquals("[4]",ids(get(5).getDirSups()));
    assertEquals("[5]",ids(get(4).getDirSubs()));
    assertNull(get(10));
    assertTrue(classifier.getLocalSpace().getConcepts().isEmpty());
  }

  @Test
  public void job10SaveAndRestore() throws Exception {
    heartTerminology();
    role(concept(8,false,3),LOCATION,SOME,2,0);   // equivalent to 4, so it leaves the map
    concept(9,true,8);
    SemConcept or=concept(11,false,3);
    // A null value with disjuncts forms heart-or-chest; 4's location heart is narrower, so 4 lands
    // under 11.
    SemRole heartOrChest=new SemRole(11,LOCATION,SOME,null,0);
    heartOrChest.setDisjuncts(new ArrayList(java.util.Arrays.asList(new SemConcept[] {get(2),get(7)})));
    or.addDefRole(heartOrChest);
    classifier.classifyAll(new ProgressReporterConsole());
    String orRoles=or.getCompRoles().toString();

    Classifier restored=saveAndRestore(classifier);
    SemConcept restoredOr=restored.getConcept(Integer.valueOf(11));
    // The restored classifier holds distinct objects, so later lookups go through restored, not
    // the original concepts.
    assertNotSame(or,restoredOr);
    assertEquals(orRoles,restoredOr.getCompRoles().toString());
    assertEquals("[11]",ids(restored.getConcept(Integer.valueOf(4)).getDirSups()));
    assertEquals("[4]",ids(restored.getConcept(Integer.valueOf(5)).getDirSups()));
    // 9's computed role still names 8, its stated superconcept, although 8 left the map as an
    // equivalent of 4.
    assertEquals("[8 0 some location 2]",restored.getConcept(Integer.valueOf(9)).getCompRoles().toString());

    SemConcept local=new SemConcept(Integer.valueOf(12));
    local.addDefSup(restored.getConcept(Integer.valueOf(3)));
    // Some location chest is also covered by heart-or-chest, so the new local concept falls under
    // 11 beside 4.
    local.addDefRole(new SemRole(12,LOCATION,SOME,restored.getConcept(Integer.valueOf(7)),0));
    restored.getLocalSpace().addConcept(local);
    restored.classifyLocalClassifierSpace(new ProgressReporterConsole());
    assertEquals("[11]",ids(local.getDirSups()));
    // A second round trip keeps the local concept among 11's subconcepts.
    assertEquals("[4, 12]",ids(saveAndRestore(restored).getConcept(Integer.valueOf(11)).getDirSubs()));
  }

  /**
   * Copies a classifier through Java serialization in memory; closing the output stream flushes it
   * before the bytes are read back.
   */
  Classifier saveAndRestore(Classifier c) throws Exception {
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    ObjectOutputStream out=new ObjectOutputStream(bytes);
    out.writeObject(c);
    out.close();
    return (Classifier)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  @Test
  public void job11Schema() {
    // Modifier lookup ignores case, while names come back lower-case.
    assertEquals(OntylogSchema.NOTSOME,schema.getIdForMod("NotSome"));
    assertEquals("notall",schema.getNameForMod(OntylogSchema.NOTALL));
    assertTrue(schema.isNegative(OntylogSchema.NOTALL));
    assertFalse(schema.isNegative(OntylogSchema.POSS));
    schema.addKind("Finding",5,false);
    schema.addKind("Reference",6,true);
    // Kinds and role types are found by name regardless of case; reference status is the third
    // argument of addKind.
    assertEquals(5,schema.getKindId("finding"));
    assertEquals("Reference",schema.getKindName(6));
    assertTrue(schema.isReferenceKind(6));
    assertFalse(schema.isReferenceKind(5));
    // With four arguments the role has no parent; the numbers are id, domain kind and range kind.
    schema.addRoleType("laterality",4,5,6);
    assertEquals(4,schema.getRoleId("Laterality"));
    assertEquals("direct-location",schema.getRoleName(DIRECT_LOCATION));
    assertEquals(5,schema.getRoleDomain(4));
    assertEquals(6,schema.getRoleRange(4));
    assertTrue(schema.isSubRole(LOCATION,DIRECT_LOCATION));
    // -1 means no right identity; it can be set by role name as well as by id.
    assertEquals(-1,schema.getRightId(LOCATION));
    schema.setRightIdentity("Location",PART_OF);
    assertEquals(PART_OF,schema.getRightId(LOCATION));
    // Removal reports whether the role existed, so a second removal returns false and the name is
    // gone.
    assertTrue(schema.removeRoleType(4));
    assertFalse(schema.removeRoleType(4));
    assertNull(schema.getRoleName(4));
  }

  @Test
  public void job12SubsumptionQueries() {
    heartTerminology();
    classifier.classifyAll(new ProgressReporterConsole());
    // 6 subsumes 5 because heart is a body part and direct-location is a sub-role of location.
    assertTrue(get(6).subsumesP(get(5)));
    assertFalse(get(5).subsumesP(get(6)));
    // The argument is the candidate superconcept: 3 is above 5.
    assertTrue(get(5).isSuperConcept(get(3)));
    SemRole someHeart=(SemRole)get(4).getDefRoles().get(0);
    SemRole someBodyPart=(SemRole)get(6).getDefRoles().get(0);
    // Role subsumption follows the value: some location body part covers some location heart, and
    // the two are also consistent.
    assertTrue(someBodyPart.subsumesP(someHeart));
    assertFalse(someHeart.subsumesP(someBodyPart));
    assertTrue(someHeart.isConsistent(someBodyPart));
    // The part-of path runs from heart to chest only, following the stated role.
    assertTrue(SemConcept.findSomePath(get(2),get(7),PART_OF));
    assertFalse(SemConcept.findSomePath(get(7),get(2),PART_OF));
  }

  @Test
  public void job13RoleForms() {
    heartTerminology();
    SemRole single=new SemRole(4,LOCATION,SOME,get(2),3);
    // Text form is concept, group, modifier, role name and value id; the group here is 3.
    assertEquals("4 3 some location 2",single.toString());
    // The int form holds concept, role, modifier, value and group in that order.
    assertArrayEquals(new int[] {4,LOCATION,SOME,2,3},single.toIntArray());
    assertTrue(single.matches(new int[] {4,LOCATION,SOME,2,3}));
    assertFalse(single.matches(new int[] {4,LOCATION,SOME,7,3}));
    SemRole or=new SemRole(4,LOCATION,NOTSOME,null,0);
    or.setDisjuncts(new ArrayList(java.util.Arrays.asList(new SemConcept[] {get(2),get(7)})));
    assertEquals("4 0 notsome location (OR 2 7 )",or.toString());
    int[] stored=or.toIntArray();
    // With disjuncts the value slot is 0 and the disjunct ids follow the group, so the array grows
    // with each disjunct and a shorter array does not match.
    assertArrayEquals(new int[] {4,LOCATION,NOTSOME,0,0,2,7},stored);
    assertTrue(or.matches(stored));
    assertFalse(or.matches(new int[] {4,LOCATION,NOTSOME,0,0,2}));
  }

  @Test
  public void job14LogGoesToClassifierXmlUntilReplaced() throws Exception {
    Logger original=classifier.getLog();
    // The default logger writes to Classifier.xml in the working directory; its handlers are
    // flushed so the marker is on disk before the file is read.
    original.info("job14 marker");
    for(int i=0; i<original.getHandlers().length; i++)
      original.getHandlers()[i].flush();
    assertTrue(new String(Files.readAllBytes(new File("Classifier.xml").toPath()),"UTF-8").contains("job14 marker"));
    Logger other=Logger.getLogger("job14");
    classifier.setLog(other);
    try {
      assertSame(other,classifier.getLog());
    } finally {
      // The singleton keeps the logger, so the original is put back even if the assertion fails.
      classifier.setLog(original);
    }
  }
}
