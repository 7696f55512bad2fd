/*
 * Models one role restriction of a semantic concept: the owning concept id, a role id, a modifier,
 * a role group, and either one value concept or a list of disjunct values. toIntArray and matches
 * share one flat integer layout, so a restriction can be written out and later checked against
 * such a row. subsumesP and isConsistent both rely on checkValues, which needs every value of one
 * role to be covered by some value of the other. For negative modifiers, subsumption checks the
 * values in the reverse direction.
 */
package com.eltelor.classifier;

import java.util.ArrayList;
import java.util.Iterator;

// A role restriction held by a semantic concept
public class SemRole implements Subsumable {

  public int getSemConId() { return con_id; }

  private int con_id; /* this store the semantic concept id of the super concept */ 
  private int gid;  /* role id   */
  private int mod;  /* modifier  SOME, NOTSOME, ALL, NOTALL or possible */
  private SemConcept value;  /* value semantic concept */

  /**
   * Stays false until setDisjuncts is called, and nothing resets it; while false, value is the
   * single value used.
   */
  private boolean hasDisjunctiveValues=false;
  private ArrayList disjuncts=null;
  private int rg;

  public int getId() { return gid; }
  public int getModifier() { return mod; }
  public boolean hasDisjunctiveValues() { return hasDisjunctiveValues; }
  public ArrayList getDisjuncts() { return disjuncts; }
  public void setDisjuncts(ArrayList disj) { disjuncts = disj; hasDisjunctiveValues = true; }
  public SemConcept getValue() { return value; }
  public void setValue(SemConcept val) { value = val; }
  public int getRoleGroup() { return rg; }
  public void setRoleGroup(int n) { rg = n; }

  /**
   * Produces "conId group modifier roleName value", with the value replaced by "(OR g1 g2 )" when
   * disjuncts are set; any modifier outside the four named ones prints as "poss".
   */
  public String toString() {
    String res = "";
    res += getSemConId() + " ";
    res += getRoleGroup() + " ";
    if ( mod == OntylogSchema.ALL ) {
      res += "all";
    } else if ( mod == OntylogSchema.NOTALL ) {
      res += "notall";
    } else if ( mod == OntylogSchema.SOME ) {
      res += "some";
    } else if ( mod == OntylogSchema.NOTSOME ) {
      res += "notsome";
    } else {
      res += "poss";
    }
    res += " ";
    res += SemConcept.classifier.getSchema().getRoleName(gid) + " ";
    if ( ! hasDisjunctiveValues ) {
      res += value.gid();
    } else {
        res += "(OR ";
        Iterator it = disjuncts.iterator();
        while (it.hasNext()) {
            res += ((SemConcept) it.next()).gid() + " ";
        }
        res += ")";
    }
    return res;
  }

  public SemRole(int conId, int roleId, int modifier, SemConcept val, String roleGroup) {
    // A role group string that is not a decimal integer throws NumberFormatException.
    this( conId, roleId, modifier, val, new Integer(roleGroup).intValue() );
  }

  public SemRole(int conId, int roleId, int modifier, SemConcept val, int roleGroup) {
    this.con_id = conId;
    this.gid = roleId;
    this.mod = modifier;
    this.value = val;
    this.rg = roleGroup;
  }

  /**
   * Layout is [conId, roleId, modifier, value gid, group, disjunct gids...]; with two disjuncts
   * the array has length 7 and slot 3 stays 0.
   */
  public int[] toIntArray() {
    int[] res=null;
    if ( ! hasDisjunctiveValues ) {
      res = new int[5];
    } else {
      res = new int[5+disjuncts.size()];
    }
    res[0] = con_id;
    res[1] = gid;
    res[2] = mod;
    res[4] = rg;
    if ( ! hasDisjunctiveValues ) {
      res[3] = value.gid().intValue();
    } else {
      int idx = 5;
      Iterator it = disjuncts.iterator();
      while ( it.hasNext() ) {
        res[idx++] = ((SemConcept) it.next()).gid().intValue();
      }
    }
    return res;
  }

  /**
   * Slot 3 is compared only for a role without disjuncts; ids must hold at least 5 entries.
   */
  public boolean matches(int[] ids) {
    boolean tmp = 
      ids[0]==con_id && ids[1]==gid && ids[2]==mod && (hasDisjunctiveValues || ids[3]==value.gid().intValue()) && ids[4]==rg;
    if ( ! hasDisjunctiveValues ) return tmp;
    if ( tmp ) {
      // Disjunct gids must match in count and in list order, so the same values in another order
      // give false.
      if ( ids.length != 5+disjuncts.size() ) return false;
      int idx = 5;
        Iterator it = disjuncts.iterator();
        while ( it.hasNext() ) {
          if ( ((SemConcept) it.next()).gid().intValue() != ids[idx++] ) return false;
        }
      return true;
    } else 
    return false;
  }

  public boolean subsumesP(Subsumable subsumee) {
    SemRole sub = (SemRole) subsumee;
    if ( mod == sub.getModifier() && 
      SemConcept.classifier.getSchema().isSubRole(gid,sub.getId()) ) {
      // With a negative modifier, the subsumee's values must cover this role's values instead of
      // the reverse.
      if ( SemConcept.classifier.getSchema().isNegative(mod) ) 
        return checkValues(sub,this); 
      else 
        return checkValues(this,sub);
    }
    return false;
  }

  public boolean isConsistent(Subsumable role) {
    SemRole r = (SemRole) role;
    // Restrictions on different role ids never conflict.
    if ( getId() != r.getId() ) return true;
    // Only r's values covered by this role's values, with opposing modifiers, count as a conflict;
    // for example, ALL against NOTALL on the same role.
    if ( checkValues(this,r) ) {
    // Opposing modifiers over matching values are inconsistent
    if ((getModifier() == OntylogSchema.NOTALL && r.getModifier() == OntylogSchema.ALL)||
        (getModifier() == OntylogSchema.ALL && r.getModifier() == OntylogSchema.NOTALL) ||
        (getModifier() == OntylogSchema.NOTSOME && r.getModifier() == OntylogSchema.SOME) ||
        (getModifier() == OntylogSchema.SOME && r.getModifier() == OntylogSchema.NOTSOME)){
       return false;
    }
      return true;
    }
    return true; 
  }

  /**
   * Returns true when each value of b is covered by at least one value of a; for example, a = {X}
   * and b = {Y, Z} needs X to cover both Y and Z.
   */
  private boolean checkValues(SemRole a, SemRole b) {
    ArrayList a_vals = new ArrayList();
    ArrayList b_vals = new ArrayList();
    if ( a.hasDisjunctiveValues() ) {
      a_vals = a.getDisjuncts();
    } else {
      a_vals.add(a.getValue());
    }
    if ( b.hasDisjunctiveValues() ) {
      b_vals = b.getDisjuncts();
    } else {
      b_vals.add(b.getValue());
    }
    SemConcept b_con;
    for ( Iterator it = b_vals.iterator(); it.hasNext(); ) {
      b_con = (SemConcept) it.next();
      boolean found = false;
      for ( Iterator it1 = a_vals.iterator(); it1.hasNext(); ) {
        if ( compareConcepts((SemConcept)it1.next(), b_con) ) { found = true; break; }
      }
      if ( ! found ) return false;
    }
    return true;
  }

  private boolean compareConcepts(SemConcept a, SemConcept b) {
    if ( a.subsumesP(b) ) return true;
    // Uses this role's gid even when neither a nor b belongs to this role; when the schema gives a
    // positive right id, coverage falls back to findSomePath with b, a and that id.
    int rid = SemConcept.classifier.getSchema().getRightId(gid);
    if ( rid>0 ) {
      return SemConcept.findSomePath(b,a,rid);
    }
    return false;
  }

}
