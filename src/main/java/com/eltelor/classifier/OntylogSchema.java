/*
 * Holds the kinds and role types as lists searched linearly, by id or by case-insensitive name,
 * and maps modifier names to their int codes and back. Role types form a hierarchy through a
 * parent id, where 0 means none, and isSubRole walks it upward. Lookups report absence as -1 or
 * null, so callers must test for those values.
 */
package com.eltelor.classifier;

import java.io.Serializable;
import java.util.ArrayList;

public class OntylogSchema implements Serializable {
  public static int ALL=1;
  public static int SOME=2;
  public static int POSS=3;
  public static int NOTALL=4;
  public static int NOTSOME=5;
  /**
   * Matching ignores case, so "Some" gives 2; an unknown name gives -1.
   */
  public int getIdForMod(String mod) {
    if(mod.equalsIgnoreCase("all"))
      return ALL;
    else if(mod.equalsIgnoreCase("some"))
      return SOME;
    else if(mod.equalsIgnoreCase("notall"))
      return NOTALL;
    else if(mod.equalsIgnoreCase("notsome"))
      return NOTSOME;
    else if(mod.equalsIgnoreCase("poss"))
      return POSS;
    return -1;
  }
  public String getNameForMod(int n) {
    if(n==ALL)
      return "all";
    else if(n==NOTALL)
      return "notall";
    else if(n==SOME)
      return "some";
    else if(n==NOTSOME)
      return "notsome";
    else if(n==POSS)
      return "poss";
    // An unknown code yields the text "null", not a null reference.
    return "null";
  }
  private ArrayList kinds=new ArrayList();
  private ArrayList roleDefs=new ArrayList();
  private class Kind implements Serializable {
    private static final long serialVersionUID=8254145788178306829L;
    private String name;
    private int id;
    /**
     * Read back only through isReferenceKind.
     */
    private boolean reference;
    public Kind(String n, int uid, boolean ref) {
      name=n;
      id=uid;
      reference=ref;
    }
  }
  public void addKind(String name, int uid, boolean ref) {
    kinds.add(new Kind(name,uid,ref));
  }
  private class RoleDef implements Serializable {
    private static final long serialVersionUID=7650460724284625762L;
    private String name;
    private int id;
    /**
     * 0 marks a role with no parent and ends the isSubRole walk.
     */
    private int superId=0;
    private int domain;
    private int range;
    /**
     * 0 means no right identity is set; getRightId then reports -1.
     */
    private int rident=0;
    public RoleDef(String nam, int n, int dom, int ran) {
      name=nam;
      id=n;
      domain=dom;
      range=ran;
    }
    public RoleDef(String nam, int id, int pid, int dom, int ran) {
      this(nam, id, dom, ran);
      superId=pid;
    }
    @Override
    public boolean equals(Object object) {
      // Equality depends on the id alone, so two definitions with different names are still equal.
      return this.id==((RoleDef)object).id;
    }
  }
  /**
   * Only the first definition with the id is removed; the result is true only if one was found.
   */
  public boolean removeRoleType(int uid) {
    Object obj_removed=null;
    for(int k=0; k<roleDefs.size(); k++) {
      if(((RoleDef)roleDefs.get(k)).id==uid) {
        obj_removed=roleDefs.remove(k);
        break;
      }
    }
    return (obj_removed != null);
  }
  /**
   * Ids are not checked for duplicates; lookups by id then find the earlier entry.
   */
  public void addRoleType(String rt_name, int uid, int dom, int ran) {
    roleDefs.add(new RoleDef(rt_name, uid, dom, ran));
  }
  public void addRoleType(String rt_name, int uid, int pid, int dom, int ran) {
    roleDefs.add(new RoleDef(rt_name, uid, pid, dom, ran));
  }
  public int getKindId(String nam) {
    for(int i=0; i<kinds.size(); i++) {
      Kind k=(Kind)kinds.get(i);
      // Matching ignores case and the first match wins.
      if(k.name.equalsIgnoreCase(nam))
        return k.id;
    }
    return -1;
  }
  public String getKindName(int n) {
    for(int i=0; i<kinds.size(); i++) {
      Kind k=(Kind)kinds.get(i);
      if(k.id==n)
        return k.name;
    }
    return null;
  }
  public boolean isReferenceKind(int n) {
    for(int i=0; i<kinds.size(); i++)
      if(((Kind)kinds.get(i)).id==n)
        return ((Kind)kinds.get(i)).reference;
    // An unknown kind id counts as not a reference kind.
    return false;
  }
  public int getRoleId(String nam) {
    for(int i=0; i<roleDefs.size(); i++) {
      RoleDef rt=(RoleDef)roleDefs.get(i);
      if(rt.name.equalsIgnoreCase(nam))
        return rt.id;
    }
    return -1;
  }
  private RoleDef findRoleDef(int rid) {
    for(int i=0; i<roleDefs.size(); i++) {
      RoleDef rt=(RoleDef)roleDefs.get(i);
      if(rt.id==rid)
        return rt;
    }
    return null;
  }
  /**
   * After setRightIdentity(7, 12), this returns 12 for role 7; an unknown role or an unset value
   * gives -1.
   */
  public int getRightId(int rid) {
    RoleDef rt=findRoleDef(rid);
    if(rt != null)
      if(rt.rident > 0)
        return rt.rident;
    return -1;
  }
  public int getRoleDomain(int rid) {
    RoleDef rt=findRoleDef(rid);
    if(rt != null)
      return rt.domain;
    return -1;
  }
  public int getRoleRange(int rid) {
    RoleDef rt=findRoleDef(rid);
    if(rt != null)
      return rt.range;
    return -1;
  }
  /**
   * Unlike the lookups, this updates every definition with the id, not only the first.
   */
  public void setRightIdentity(int role_id, int rid) {
    for(int i=0; i<roleDefs.size(); i++) {
      RoleDef rt=(RoleDef)roleDefs.get(i);
      if(rt.id==role_id)
        rt.rident=rid;
    }
  }
  public void setRightIdentity(String r_name, int rid) {
    for(int i=0; i<roleDefs.size(); i++) {
      RoleDef rt=(RoleDef)roleDefs.get(i);
      if(rt.name.equalsIgnoreCase(r_name))
        rt.rident=rid;
    }
  }
  public String getRoleName(int n) {
    for(int i=0; i<roleDefs.size(); i++) {
      RoleDef rt=(RoleDef)roleDefs.get(i);
      if(rt.id==n)
        return rt.name;
    }
    return null;
  }
  /**
   * Climbs from sub through parent ids until it meets sup or reaches 0. Example: role 3 has parent
   * 2, and 2 has parent 0. isSubRole(2,3) is true at the first step, while isSubRole(5,3) moves to
   * 2, finds its parent is 0, and returns false.
   */
  public boolean isSubRole(int sup, int sub) {
    // Equal ids count as a subrole even before any definition is looked up.
    if(sub==sup) return true;
    RoleDef subr=null;
    int tmp=sub;
    while(true) {
      for(int i=0; i<roleDefs.size(); i++) {
        RoleDef tr=(RoleDef)roleDefs.get(i);
        if(tr.id==tmp) {
          subr=tr;
          break;
        }
      }
      if(subr.superId==sup)
        return true;
      if(subr.superId==0)
        return false;
      tmp=subr.superId;
    }
  }
  public boolean isNegative(int mod) {
    // Only NOTALL and NOTSOME are negative; any other code, including unknown ones, is not.
    return mod==NOTALL || mod==NOTSOME;
  }
}
