/*
 * Checks the individual rules behind classification: sub-role chains in the schema, how negative
 * modifiers change role subsumption, which role pairs are inconsistent, role groups and poss roles
 * in computed roles, and right identity along part-of paths. Every test but the schema one builds
 * the heart terminology first.
 */
package com.eltelor.classifier;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules that the jobs rest on, grouped. */
public class RulesTest extends ClassifierTestBase {

  @Test
  public void schemaWalksSubRoleChainsAndRejectsUnknownModifiers() {
    // left-location sits under direct-location, which sits under location; isSubRole walks this
    // chain, counts a role as its own sub-role and does not go the other way.
    schema.addRoleType("left-location",4,DIRECT_LOCATION,1,1);
    assertTrue(schema.isSubRole(LOCATION,4));
    assertTrue(schema.isSubRole(4,4));
    assertFalse(schema.isSubRole(4,LOCATION));
    assertFalse(schema.isSubRole(PART_OF,4));
    // An unknown modifier name gives -1 and an unknown id gives the text null.
    assertEquals(-1,schema.getIdForMod("maybe"));
    assertEquals("null",schema.getNameForMod(9));
  }

  @Test
  public void negativeModifiersReverseTheValueCheck() {
    heartTerminology();
    SemRole notSomeHeart=new SemRole(9,LOCATION,NOTSOME,get(2),0);
    SemRole notSomeBodyPart=new SemRole(9,DIRECT_LOCATION,NOTSOME,get(1),0);
    // Under NOTSOME the role check keeps its direction, location over direct-location, while the
    // value check flips: the subsumer's value heart is narrower than body part.
    assertTrue(notSomeHeart.subsumesP(notSomeBodyPart));
    assertFalse(notSomeBodyPart.subsumesP(notSomeHeart));
    // Different modifiers do not subsume, even over the same role and value.
    assertFalse(notSomeHeart.subsumesP(new SemRole(9,LOCATION,SOME,get(2),0)));
  }

  @Test
  public void opposingModifiersOverMatchingValuesAreInconsistent() {
    heartTerminology();
    SemRole notSomeBodyPart=new SemRole(9,LOCATION,NOTSOME,get(1),0);
    // Not some body part clashes with some heart because heart is a body part; the reverse pairing
    // leaves room and is consistent.
    assertFalse(notSomeBodyPart.isConsistent(new SemRole(9,LOCATION,SOME,get(2),0)));
    assertTrue(new SemRole(9,LOCATION,NOTSOME,get(2),0).isConsistent(new SemRole(9,LOCATION,SOME,get(1),0)));
    assertTrue(notSomeBodyPart.isConsistent(new SemRole(9,PART_OF,SOME,get(2),0)));
    SemRole all=new SemRole(9,LOCATION,OntylogSchema.ALL,get(2),0);
    // Not-all and all over the same value clash, while not-some and all do not.
    assertFalse(new SemRole(9,LOCATION,OntylogSchema.NOTALL,get(2),0).isConsistent(all));
    assertTrue(notSomeBodyPart.isConsistent(all));
  }

  @Test
  public void roleGroupsAndPossRolesInComputedRoles() {
    heartTerminology();
    SemConcept grouped=concept(8,false,3);
    // 8 is defined by two roles in group 1; 9 repeats them in one group and falls under 8, while
    // 10 splits them over groups 1 and 2 and only reaches 4.
    role(grouped,LOCATION,SOME,2,1);
    role(grouped,PART_OF,SOME,7,1);
    SemConcept together=concept(9,true,3);
    role(together,LOCATION,SOME,2,1);
    role(together,PART_OF,SOME,7,1);
    SemConcept apart=concept(10,true,3);
    role(apart,LOCATION,SOME,2,1);
    role(apart,PART_OF,SOME,7,2);
    SemConcept possOnly=concept(11,true,3);
    role(possOnly,LOCATION,OntylogSchema.POSS,1,0);
    SemConcept possAndSome=concept(12,true,11);
    role(possAndSome,LOCATION,SOME,2,0);
    SemConcept possGroup=concept(13,true,3);
    role(possGroup,LOCATION,OntylogSchema.POSS,1,1);
    SemRole partOf=role(possGroup,PART_OF,SOME,7,1);
    role(concept(14,true,13),LOCATION,SOME,2,0);
    classifier.classifyAll(new ProgressReporterConsole());
    // The defined role keeps its group after classification.
    assertEquals(1,partOf.getRoleGroup());
    assertEquals("[8]",ids(together.getDirSups()));
    assertEquals("[4]",ids(apart.getDirSups()));
    // Computed roles print with group 0 even though 10 defined them in groups 1 and 2.
    assertEquals("[10 0 some location 2, 10 0 some part-of 7]",apart.getCompRoles().toString());
    assertEquals("[11 0 poss location 1]",possOnly.getCompRoles().toString());
    // 12 is stated under 11, which has poss location body part, yet only its some location heart
    // shows among its computed roles.
    assertEquals("[12 0 some location 2]",possAndSome.getCompRoles().toString());
  }

  @Test
  public void rightIdentityFollowsPartOfPaths() {
    heartTerminology();
    // With part-of as right identity of location, a location on heart also counts as a location on
    // chest, since heart is part of chest; so 4 falls under 8, which lies under 6.
    schema.setRightIdentity(LOCATION,PART_OF);
    role(concept(8,false,3),LOCATION,SOME,7,0);
    SemConcept ventricle=concept(9,true,2);
    classifier.classifyAll(new ProgressReporterConsole());
    assertEquals("[8]",ids(get(4).getDirSups()));
    assertEquals("[6]",ids(get(8).getDirSups()));
    // Ventricle has no role of its own, yet the part-of path to chest is found through its
    // superconcept heart.
    assertTrue(SemConcept.findSomePath(ventricle,get(7),PART_OF));
  }
}
