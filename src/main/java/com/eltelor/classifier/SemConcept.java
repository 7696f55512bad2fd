/*
 * Represents one concept in a subsumption hierarchy and places it there. classify first completes
 * its role set from its stated parents' computed roles and its own defined roles. It then searches
 * down from the top concept for the most specific concepts that subsume it, links it under them,
 * and searches below those for the most general concepts it subsumes. Links are held twice: as
 * transient lists used during classification, and as id arrays that are serialized; each list
 * getter rebuilds its list from the array through the static classifier when the list is null.
 * Visit stamps and the lub and glb result lists are static, so every instance shares that scratch
 * state.
 */
package com.eltelor.classifier;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SemConcept implements Serializable, Subsumable{
	/**
	 * Maps stored ids to concepts for every lazy getter below and supplies the schema and top
	 * concept; it must be set before the lists of a deserialized concept are first read.
	 */
	public static Classifier classifier = null;
	
	public boolean hasBeenProcessed() { return has_been_processed ; }
	void setProcessed(boolean b) { has_been_processed = b; }	
	public boolean isSound() { return is_sound; }
	public void markUnSound() { is_sound = false; }
	
	/**
	 * Returns this concept once placed, or the existing concept it turns out to equal. The steps
	 * run in a fixed order: completeRoles reads the stated parents before computeLubs replaces
	 * dirSups with the found lubs, and computeGlbs needs those lubs in place. An unsound concept
	 * returns at once with no links changed. Nothing here marks the concept processed, and
	 * computeLubs1 skips concepts not marked through setProcessed.
	 */
	public SemConcept classify(SemConcept top) {
		TOP = top;
		this.completeRoles();
		if( !is_sound) { return this; }
		// Bumping the counters makes every SUPS and VISITED stamp from earlier calls stale at
		// once, without visiting any concept to clear it.
		SUPS_MARK++;	
		VISITED_MARK++;
		
		this.addLubs( this.computeLubs() );
		// Bumped again so stamps left by the lub search do not stop the glb search.
		VISITED_MARK++;
		
		ArrayList glbs = this.computeGlbs();
		// If the only glb is also the only lub, the concept sits directly between X and X, so it
		// is equivalent to X. It is taken out from under X, and X takes its place.
		if( glbs.size() == 1 && 
		    this.dirSups.size() == 1 && 
		    glbs.get( 0 ) == this.dirSups.get( 0 )) {
			// equivalence 
			((SemConcept)glbs.get( 0 )).deleteDirSup( this );
			// Takes this out of the subs of the single lub, where addLubs just put it. The lub stays
			// this concept's super, so concepts stated under this one still reach it.
			((SemConcept)this.dirSups.get( 0 )).getDirSubs().remove( this );
			return ((SemConcept)glbs.get( 0 ));
		}
		
		addGlbs( glbs );
		return this;
	}
	
	public boolean isPrimitive() { return isPrim; }
	public void setPrimitive(boolean b) { isPrim = b; }
	
	public int getKind() { return kind; }
	public void setKind(int k) { kind = k; }
	
	
	// /////////////////////////////////////////////
	// construction
	// /////////////////////////////////////////////
	public SemConcept(Integer id) {
		gid = id.intValue();		
	} 
	
	public SemConcept() {}
	
	// ///////////////////////////////
	// Identity
	// ///////////////////////////////
	public Integer gid() { return new Integer( gid); }
	
	// ///////////////////////////////////////
	// Defining relations
	// ///////////////////////////////////////
	public void addDefSup(SemConcept sup) { 
		// Records a stated parent in defSups and in dirSups, where completeRoles and markSupers
		// read it; this concept joins only the parent's defSubs, and the dirSubs link is made
		// later when classify places it.
		this.getDefSups().add(sup);
		sup.getDefSubs().add(this);		
		this.getDirSups().add(sup);
	}	
	public void addDefRole(SemRole sc) { 
		this.getDefRoles().add(sc);
	}
	void deleteDirSup(SemConcept sup) {
		dirSups.remove( sup );
		sup.getDirSubs().remove( this );
	}
	
	/**
	 * True when this concept is sub itself or an ancestor of sub through dirSups; anything that is
	 * not a SemConcept is never subsumed.
	 */
	public boolean subsumesP(Subsumable sub) {     
	    if(sub instanceof SemConcept) 
	        return ((SemConcept)sub).isSuperConcept(this);
	    else 
	        return false;
	}
	
	/**
	 * Answers whether sup matches this concept by gid or is reached by climbing dirSups from it.
	 * isSuperConcept1 reports a hit by throwing, which unwinds the whole climb at once, and the
	 * catch here turns that into true.
	 */
	public boolean isSuperConcept(SemConcept sup) {
	    if (this.gid == sup.gid) return true;
	
	    ArrayList l = this.getDirSups();
	    for (int i = 0, size = l.size(); i < size; i++) {
	        try {
	            SemConcept dirsup = (SemConcept)l.get(i);
	            dirsup.isSuperConcept1(sup);
		    } catch(Exception excp) {
		        return true;
		    }
		}
		return false;
	}
	
	private void isSuperConcept1(SemConcept sup) throws Exception {
	    if (this.gid == sup.gid) throw new Exception();
	
	    ArrayList l = this.getDirSups();
	    try {
            for (int i = 0, size = l.size(); i < size; i++) {
                SemConcept dirsup = (SemConcept)l.get(i);
                dirsup.isSuperConcept1(sup);
            }
        } catch(Exception excp) {
            throw excp;
        }
    }
	    
    /**
     * Returns the first defined role that SemRole.matches accepts for the stored array, or null
     * when none does.
     */
    private SemRole findRole(int[] r) {
        for(Iterator it =  this.getDefRoles().iterator() ; it.hasNext(); ) {
            SemRole semrole = (SemRole)it.next();
            if( semrole.matches( r )) { 
				return semrole; 			  
			}
        }
       
        return null;
    }
    
    public ArrayList getDefRoles(){
    	// Each stored array is read as follows: entries 0, 1, 2 and 4 go to the SemRole
    	// constructor; with length 5, entry 3 is the id of the single value; with more entries,
    	// those from 5 on are disjunct ids. Example: a length-7 array gives two disjuncts, from
    	// entries 5 and 6.
    	if(defRoles == null) {
    			defRoles = new ArrayList();
    			if( def_roles != null ) {
    			for(int i = 0; i < def_roles.length; i++) {    				
    				int[] tmp =  def_roles[i];
    				SemRole tr = new SemRole( tmp[0], tmp[1], tmp[2], null,tmp[4]);    				
    				if(tmp.length == 5) {
    					tr.setValue( classifier.getConcept( new Integer(tmp[3])) );
    				}else {
    					ArrayList al = new ArrayList( tmp.length - 5 );
    					for(int k = 5; k < tmp.length; k++) {
    						al.add( classifier.getConcept( new Integer( tmp[k] )) );
    					}
    					
    					tr.setDisjuncts( al );
    				}
    				defRoles.add( tr );
    			}
    		}
    	}
    	return defRoles;
    }
    
    public ArrayList getCompRoles(){    	
    	if(compRoles == null) {
    		compRoles = new ArrayList();
    		if( comp_roles != null ) {
       			for(int i = 0; i < comp_roles.length; i++) {
       				int[] tmp = comp_roles[i];
       				// Entry 0 names the owner concept, and the role is resolved to the matching
       				// object among that owner's defined roles, so computed roles share objects
       				// with the concept that defines them.
       				SemConcept con = classifier.getConcept( new Integer(tmp[0]) );
       				// An owner that left the map as an equivalent concept was not saved, so a
       				// stand-in with its id rebuilds the role from the stored form alone.
       				if( con == null ) {
       					con = new SemConcept( new Integer(tmp[0]) );
       					con.defRoles = null;
       					con.def_roles = new int[][] { tmp };
       				}
       				compRoles.add( con.findRole( tmp ) );
       			}
    		}
    	}
    	return compRoles;
    }
    
    public ArrayList getDefSups(){    	
    	// The list fields are transient, so a deserialized concept starts with them null, which
    	// triggers this rebuild from the id array; a newly built concept starts with empty lists
    	// and skips it.
    	if(defSups == null) {
    		defSups = new ArrayList();
    		if( def_sups != null ) {
    			for(int i = 0; i < def_sups.length; i++) {
    				defSups.add( classifier.getConcept( new Integer( def_sups[i] )) );
    			}
    		}
    	}
    	return defSups;
    }
    public ArrayList getDirSups(){ 
    	if(dirSups == null) {
    		dirSups = new ArrayList();
    		if( dir_sups != null ) {
    			for(int i = 0; i < dir_sups.length; i++) {
    				// id 0 stands for the top concept
    				if( dir_sups[i] == 0 ) {
						dirSups.add( classifier.getTop() );
					} else {
						dirSups.add( classifier.getConcept( new Integer( dir_sups[i] )) );
					}					
    			}
    		}
    	}
    	return dirSups;
    }
    public ArrayList getDefSubs() { 
    	if(defSubs == null) {
    		defSubs = new ArrayList();    		
    		if( def_subs != null ) {
    			for(int i = 0; i < def_subs.length; i++) {
    				defSubs.add( classifier.getConcept( new Integer( def_subs[i] )) );
    			}
    		}
    	}    	
    	return defSubs;
    }
    public ArrayList getDirSubs() { 
    	if(dirSubs == null) {
    		dirSubs = new ArrayList();
    		if( dir_subs != null ) {
    			for(int i = 0; i < dir_subs.length; i++) {
    				dirSubs.add( classifier.getConcept( new Integer( dir_subs[i] )) );
    			}
    		}
    	}
    	return dirSubs;
    }
	
	/**
	 * Answers whether target can be reached from source by following values of roles with id rid,
	 * climbing to parents where no role path succeeds. Example: A has a rid role with value B, and
	 * B's parent is C; from A to C the role leads to B, B has no rid role, and B's parent C
	 * matches.
	 */
	public static boolean findSomePath(SemConcept source, SemConcept target, int rid) {
		RID_MARK++;		
		return findSomePath1( source, target, rid);
	}
	
	
	// /////////////////////////////////////////////
	// implementation
	// /////////////////////////////////////////////
	private int gid = 0;
	private int kind = 0;
	/**
	 * Primitive is the default. computeLubs1 never accepts a primitive concept by its roles, and
	 * computeGlbs places nothing under a primitive concept.
	 */
	private boolean isPrim = true;
	/**
	 * Serialized id forms of the relation lists, filled by writeObject and read by the lazy
	 * getters.
	 */
	private int[] def_sups = null, dir_sups = null, def_subs = null, dir_subs = null;
	private int[][] def_roles = null, comp_roles = null;
	
	/**
	 * The hierarchy arrays are filled from their lists whenever those exist, since classification
	 * rewires them; the other arrays only while they are still null. An IOException reaches the
	 * caller.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
	    
	    if (def_subs == null) def_subs = breakDownSupOrSubIntArray(defSubs);
	    if (def_sups == null) def_sups = breakDownSupOrSubIntArray(defSups);
	    if (dirSubs != null) dir_subs = breakDownSupOrSubIntArray(dirSubs);
	    if (dirSups != null) dir_sups = breakDownSupOrSubIntArray(dirSups);
	    if (def_roles == null) def_roles = breakDownRoles(defRoles);
	    if (comp_roles == null) comp_roles = breakDownRoles(compRoles);
	    
	    // Writes the non-transient fields: gid, kind, isPrim, the id arrays and the processed and
	    // soundness flags.
	    s.defaultWriteObject();
	}
	
	private int[][] breakDownRoles(ArrayList al) {
    	int[][] ia = new int[al.size()][];
        for(int i=0; i<ia.length; i++) {
            SemRole role = (SemRole)al.get(i);
            ia[i] = role.toIntArray();
        }
        return ia;
    }
    private int[] breakDownSupOrSubIntArray(ArrayList al) {
        int[] ia = new int[al.size()];
        for(int i=0; i<ia.length; i++) {
            ia[i] = ((SemConcept)al.get(i)).gid();
        }
        return ia;
    }
	    
	    
    private static boolean findSomePath1(SemConcept source, SemConcept target, int rid) {
		
		// if target is reachable return true.
		// if this word is not exactlty the target then 
		//   find role paths accordingly, but first check if
		//   another role path has been attempted from this word.
		if( source.gid().intValue() == target.gid().intValue() ) { return true; }
		// A concept already stamped in this search returns false, which stops cycles and repeated
		// work.
		if( source.RID_VISIT == RID_MARK ) {
			return false;
		} else {
			source.RID_VISIT = RID_MARK;
		}
		
		boolean good = false;
		for(Iterator it = source.getCompRoles().iterator() ; it.hasNext(); ) {							
			SemRole role = (SemRole)it.next();
			// Only roles with the requested id are followed; for a disjunctive role, one reachable
			// disjunct suffices.
			if( role.getId() != rid ) { continue; }
			if( role.hasDisjunctiveValues() ) {
				for(Iterator it1 = role.getDisjuncts().iterator(); it1.hasNext() ; ) {
					SemConcept c = (SemConcept)it1.next();
					if( findSomePath1( c, target, rid )) {
						good = true;
						break;
					}					
				}				
			} else {				
				if( findSomePath1( role.getValue(), target, rid)) {
					good = true;
					break;
				}
			}			
		}
		// if no role path was found, traverse the isa hierarchy.
		if( !good ) {
			// Parents are tried only when no role path succeeded.
			for(Iterator it = source.getDirSups().iterator(); it.hasNext();) {
				SemConcept sup = (SemConcept)it.next();
				if( findSomePath1(sup, target, rid)) {
					good = true;
					break;
				}
			}		
		}
		
		return good;
	}
	
	
	// //////////////////////////////////////////////////////// 
	// Transient processing state
	// //////////////////////////////////////////////////////
	private boolean has_been_processed = false;
	/**
	 * Not transient, so this flag and has_been_processed are serialized with the concept.
	 */
	private boolean is_sound = true;
	/**
	 * A concept counts as stamped only while its own VISITED, SUPS or RID_VISIT field equals the
	 * matching counter. The counters start above the fields' initial 0, so no concept starts
	 * stamped.
	 */
	private static transient int  
	                SUPS_MARK = 1, VISITED_MARK = 2, RID_MARK=3;
	// //////////////////////////////////////////////////////
	// Transient relationships
	// lazy
	// //////////////////////////////////////////////////////
	private transient ArrayList defSups = new ArrayList(), 
	             defSubs = new ArrayList(), 
	             defRoles = new ArrayList(), dirSups = new ArrayList(),
	             dirSubs = new ArrayList(), compRoles = new ArrayList();
	             
	// /////////////////////////////////////////////////////////////////////////////////
	// GLB processing
	// /////////////////////////////////////////////////////////////////////////////////
	private ArrayList computeGlbs() { 
		// Returns the most general concepts below this concept's parents that this concept
		// subsumes by roles. dirSups is not empty here, because computeLubs yields at least one
		// lub.
		glbs = new ArrayList(1);
		SemConcept start = (SemConcept)getDirSups().get(0);
		// With several parents, a candidate must also lie under every one of them, as checked by
		// potentialGlb.
		if(dirSups.size() > 1) { check_glbs_pot = true; }
		else                   { check_glbs_pot = false; }
		
		if(this.isPrimitive()) { 
			return glbs; 
		}
		// With one parent that this concept subsumes by roles, that parent is the single glb,
		// which classify treats as equivalence.
		if(!check_glbs_pot && defIsGreater(start)) {
			this.addGlb(start);
		} else {
			for(int i = 0; i < dirSups.size(); i++) {
				start = (SemConcept)dirSups.get(i);
				ArrayList l = start.getDirSubs();
				// Parents are stamped so they are not tested again when they also sit below
				// another parent.
				start.VISITED = VISITED_MARK;
				for(int j = 0, size = l.size(); j < size; j++) {
					SemConcept dirsub = (SemConcept)l.get(j);
					computeGlbs1(dirsub);					 		
				}
			}			
		}		
		return glbs;
	}
	
	private void computeGlbs1(SemConcept con) {	
		// addLubs has already placed this concept among its parents' subs, so the descent meets it
		// and skips it.
		if(gid == con.gid) { return; }
		con.VISITED = VISITED_MARK;
		boolean cont = false;
		if(defIsGreater(con)) {	
			if(!check_glbs_pot) { 				
				// A match ends the descent on this branch, since everything below it lies under
				// that glb.
				this.addGlb(con); 
				return; 
			} else {
				if(potentialGlb(con)) {
					addGlb(con);
					return;
				} else {
					cont = true;
				}
			}
		} else {
			cont = true;
		}
		if(cont) {
			ArrayList l = con.getDirSubs();
			for(int i = 0,size = l.size(); i < size; i++) {
				// Stamped concepts are skipped, so a concept under several branches is tested
				// once.
				if(((SemConcept)l.get(i)).VISITED != VISITED_MARK) {
					computeGlbs1( (SemConcept)l.get(i) );
				}
			}	
		}		
	}
	
	/**
	 * True when every parent of this concept is node or an ancestor of node.
	 */
	private boolean potentialGlb(SemConcept node) { 
		for(Iterator it = this.dirSups.iterator(); it.hasNext();) {
			 SemConcept sup = (SemConcept)it.next();			 
			 if(!sup.subsumesP(node)) {				 
				 return false;
			 }
		}
		return true;
	}
	
	/**
	 * Places each glb directly under this concept. A parent of the glb that is an ancestor of this
	 * concept now reaches the glb through this concept, so that link is dropped. Example: G under
	 * P and this under P gives P over this over G. The links are gathered in garbage first because
	 * deleteDirSup changes glbDirSups.
	 */
	private void addGlbs(ArrayList glbs) { 
		for(int i = 0; i < glbs.size(); i++) {
			SemConcept glb = (SemConcept)glbs.get(i);			
			garbage = new ArrayList(3);
			ArrayList glbDirSups = glb.getDirSups();
			for(int j = 0; j < glbDirSups.size(); j++) {
				if( ((SemConcept)glbDirSups.get(j)).subsumesP(this) ) {
					garbage.add( glbDirSups.get(j));
				}
			}
			if(garbage.size() > 0) {
				for(int k = 0; k < garbage.size(); k++) {
					glb.deleteDirSup((SemConcept)garbage.get(k));
				}
			}
			glb.addDirSup(this);
		}
	}
	
	/**
	 * Keeps glbs most general. node is skipped when a kept glb is node or its ancestor, and kept
	 * glbs that node is an ancestor of are dropped. Example: with B kept and B's parent A offered,
	 * B is dropped and A is kept.
	 */
	private void addGlb(SemConcept node) {	
		garbage = new ArrayList(1);
		for(int i = 0 ; i < glbs.size(); i++) {
			SemConcept con = (SemConcept)glbs.get(i);
			if(con.subsumesP(node)) { return; }
			if(node.subsumesP(con)) { garbage.add(con); }
		}
		for(int j = 0; j < garbage.size(); j++) {
			glbs.remove( garbage.get(j) );
		}
		glbs.add(node);
	}
	
	/**
	 * Scratch state for the lub and glb searches, shared by every instance and reset by each
	 * search.
	 */
	private static transient ArrayList lubs = null, glbs = null;
	private static transient boolean check_glbs_pot = false;
	private static transient ArrayList garbage = null;
	
	/**
	 * Runs the same group and ungrouped-role tests as defIsGreater, without the checkRoleExistence
	 * step.
	 */
	private boolean defIsGreaterOld(SemConcept con) {
		ArrayList role_groups = this.extractRoleGroups( this.getCompRoles() );
		ArrayList role_groups_sub = this.extractRoleGroups( con.getCompRoles() );
		boolean okay = true;
		for(Iterator it = role_groups.iterator(); it.hasNext() && okay;) {
			okay = false;
			ArrayList rg1 = (ArrayList)it.next();
			for(Iterator it2 = role_groups_sub.iterator(); it2.hasNext();) {
				ArrayList rg2 = (ArrayList)it2.next();
				if( subsumesP(rg1,rg2) ) {
					okay = true;
					break;
				}
			}
		}
		if (!okay) { return false; }
		for(Iterator it = getCompRoles().iterator(); it.hasNext() && okay;) {
			SemRole role = (SemRole)it.next();
			if(role.getRoleGroup() == 0 && role.getModifier() != OntylogSchema.POSS) {
				okay = false;
				for(Iterator it2 = con.getCompRoles().iterator(); it2.hasNext();) {
					SemRole sub = (SemRole)it2.next();
					if( role.subsumesP(sub) ) {
						okay = true;
						break;
					}
				}
			}
		}
		return okay;
	}
	
	/**
	 * True when each computed role id of this concept has a role in con whose id the schema's
	 * isSubRole relates to it; an empty role set gives true.
	 */
	private boolean checkRoleExistence(SemConcept con) {
		ArrayList roles = this.getCompRoles();
		for(Iterator it = roles.iterator(); it.hasNext();) {
			int rid = ((SemRole)it.next()).getId();
			boolean found = false;
			for(Iterator it2 = con.getCompRoles().iterator(); it2.hasNext();) {				
				if(classifier.getSchema().isSubRole( rid, ((SemRole)it2.next()).getId() )) {					
					found = true;
					break;
				}
			}
			if(!found) { return false; }
		}
		return true;
	}
	
	/**
	 * True when, by roles, this concept subsumes con: every role id has a counterpart in con, each
	 * role group here is subsumed by some group of con, and each ungrouped non-POSS role subsumes
	 * some role of con. extractRoleGroups sorts both compRoles lists in place.
	 */
	private boolean defIsGreater(SemConcept con) {
		if(!this.checkRoleExistence( con )) { return false; }
		ArrayList role_groups = this.extractRoleGroups( this.getCompRoles() );
		ArrayList role_groups_sub = this.extractRoleGroups( con.getCompRoles() );
		boolean okay = true;
		for(Iterator it = role_groups.iterator(); it.hasNext() && okay;) {
			okay = false;
			ArrayList rg1 = (ArrayList)it.next();
			for(Iterator it2 = role_groups_sub.iterator(); it2.hasNext();) {
				ArrayList rg2 = (ArrayList)it2.next();
				if( subsumesP(rg1,rg2) ) {
					okay = true;
					break;
				}
			}
		}
		if (!okay) { return false; }
		// Only roles outside any group, group 0, are tested here; grouped roles were covered
		// above.
		for(Iterator it = getCompRoles().iterator(); it.hasNext() && okay;) {
			SemRole role = (SemRole)it.next();
			if(role.getRoleGroup() == 0 && role.getModifier() != OntylogSchema.POSS) {
				okay = false;
				for(Iterator it2 = con.getCompRoles().iterator(); it2.hasNext();) {
					SemRole sub = (SemRole)it2.next();
					if( role.subsumesP(sub) ) {
						okay = true;
						break;
					}
				}
			}
		}
		return okay;	
	}
	
	/**
	 * Returns the roles of sroles with id rid and group rg_id, leaving out POSS roles.
	 */
	ArrayList collectSemRoles(ArrayList sroles, int rid, int rg_id) {
		ArrayList result = new ArrayList();
		for(Iterator it = sroles.iterator(); it.hasNext();) {
			SemRole role = (SemRole)it.next();
			if( role.getId() == rid && role.getRoleGroup() == rg_id &&
				role.getModifier() != OntylogSchema.POSS) {
				result.add(role);
			}
		}
		return result;
	}
	
	/**
	 * Returns each role id once, in first-seen order; ids 4, 2, 4 give 4, 2.
	 */
	int[] findDistinctRoleIds(ArrayList sem_roles) {
		ArrayList list = new ArrayList();
		for(Iterator it = sem_roles.iterator(); it.hasNext();) {
			Integer ti = new Integer( ((SemRole)it.next()).getId() );
			if( !list.contains(ti) ) {
				list.add(ti);
			}
		}
		int[] res = new int[list.size()];
		for(int i = 0; i < res.length; i++) {
			res[i] = ((Integer)list.get(i)).intValue();
		}
		return res;
	}
	
	/**
	 * Stamps SUPS_MARK on every ancestor reached through the current dirSups, but not on this
	 * concept. markSupers1 stops at stamped concepts, so shared ancestors are walked once.
	 */
	private void markSupers() {
		ArrayList l = getDirSups();
		 for (int i = 0, size = l.size(); i < size; i++) {
		    SemConcept dirsup = (SemConcept)l.get(i);
		    dirsup.markSupers1();
		 }
	}
	
	private void markSupers1() {
		if(SUPS == SUPS_MARK) { return; }
		else                  { SUPS = SUPS_MARK; }
		ArrayList l = getDirSups();
		 for (int i = 0, size = l.size(); i < size; i++) {
		    SemConcept dirsup = (SemConcept)l.get(i);
		    dirsup.markSupers1();
		 }
	}
	
	
	/**
	 * Returns the most specific concepts above this one. The stated parents are stamped first;
	 * then dirSups is emptied so the found lubs can replace them. The search runs down from TOP's
	 * children.
	 */
	private ArrayList computeLubs() {
		lubs = new ArrayList(2);
		garbage = new ArrayList(1);
		this.markSupers();
		dirSups = new ArrayList(3);
		ArrayList l = TOP.getDirSubs();
		// TOP is stamped so its children pass the all-parents-accepted test in computeLubs1.
		TOP.VISITED = VISITED_MARK;
		boolean any = false;				
		for(int i = 0; i < l.size(); i++) {										
			if( this.computeLubs1( (SemConcept)l.get(i)) ) {
				any = true;
			}
		}
		// When no child of TOP subsumes this concept, TOP is the only lub.
		if(!any) { addLub(TOP); }
		return lubs;
	}
	
	/**
	 * Returns true when con is accepted as subsuming this concept, and records the deepest
	 * accepted concepts along the way as lubs.
	 */
	private boolean computeLubs1(SemConcept con) {
		if(!con.hasBeenProcessed()) { return false; }
		ArrayList l = con.getDirSubs();
		ArrayList k = con.getDirSups();
		// A concept is tried only once all its parents are accepted. Example: C under A and B,
		// reached from A before B is accepted, is rejected here; when B is accepted and walks its
		// subs, C is tried again and passes.
		for(int i = 0; i < k.size(); i++) {
			if( ((SemConcept)k.get(i)).VISITED != VISITED_MARK ) {				
				return false;
			}
		}
		boolean proceed = false;
		// Stamped ancestors are accepted without comparing roles; other primitive concepts are
		// never accepted.
		if(con.SUPS == SUPS_MARK) {
			con.VISITED = VISITED_MARK;
			proceed = true;
		} else {
			if(con.isPrimitive()) {				
				return false;
			} else {
				if(con.defIsGreater(this)) {					
					con.VISITED = VISITED_MARK;
					proceed = true;
				}
			}
		}
		boolean any = false;
		if(proceed) {
			for(int j = 0; j < l.size(); j++) {				
				if( ((SemConcept)l.get(j)).VISITED == VISITED_MARK) { continue; } 
				if( computeLubs1(  (SemConcept)l.get( j ))) { any = true; }
			}
			// No accepted sub means con is a most specific subsumer on this branch.
			if(!any) { addLub( con ); }
			return true;
		} 
		return false;
	}
	
	private void addLubs(ArrayList lubs) {
		for(int i = 0; i < lubs.size(); i++) {			
			this.addDirSup( (SemConcept)lubs.get(i) );
		}
	}
	
	/**
	 * Keeps lubs most specific, the mirror of addGlb. node is skipped when it is a kept lub or an
	 * ancestor of one, and kept lubs that are ancestors of node are dropped.
	 */
	private void addLub(SemConcept node) {
		garbage = new ArrayList(1);
		for(int i = 0 ; i < lubs.size(); i++) {
			SemConcept con = (SemConcept)lubs.get(i);
			if(node.subsumesP(con)) { return; }
			if(con.subsumesP(node)) { garbage.add(con); }
		}
		for(int j = 0; j < garbage.size(); j++) {
			lubs.remove( garbage.get(j) );
		}
		lubs.add(node);
	}
	
	private transient int VISITED = 0, SUPS = 0, RID_VISIT = 0;
	private transient SemConcept TOP = null;	
	
	/**
	 * Gathers the stated parents' computed roles and the concept's own defined roles into one
	 * list. checkSoundNess tests that list and resolveRoles reduces it into compRoles; an unsound
	 * set marks the concept unsound instead.
	 */
	private void completeRoles() {		
		ArrayList tmp_roles = new ArrayList();
		ArrayList sups = this.getDirSups();
		for(int i = 0; i < sups.size(); i++) {
			ArrayList ds_roles = ((SemConcept)sups.get(i)).getCompRoles();
			for(int j = 0; j < ds_roles.size(); j++) {
				tmp_roles.add( ds_roles.get(j) );
			}
		}
		ArrayList local_roles = this.getDefRoles();
		for(int k = 0; k < local_roles.size(); k++) {
			tmp_roles.add( local_roles.get(k) );
		}
		if(checkSoundNess(tmp_roles)) { this.resolveRoles( tmp_roles );	}
		else { is_sound = false; }
	}
	
	/**
	 * False when some role whose modifier the schema calls negative is inconsistent with any role
	 * in the set, itself included.
	 */
	private boolean checkSoundNess(ArrayList roles) {
		for(Iterator it = roles.iterator(); it.hasNext();) {
			SemRole role = (SemRole)it.next();
			if(classifier.getSchema().isNegative( role.getModifier())) {
				for(Iterator it2 = roles.iterator(); it2.hasNext();) {
					if(!role.isConsistent( (SemRole)it2.next() )) {						
						return false;
					}
				}				
			}
		}
		return true;
	}
	
	/**
	 * Drops each role that subsumes another role of the same group, keeping the more specific
	 * ones; the list is changed in place and returned.
	 */
	private ArrayList removeRedundantRolesFromGroup(ArrayList al) {
		Iterator it = al.iterator();
		while(it.hasNext()) {
			SemRole r = (SemRole)it.next();			
			for(int i = 0; i < al.size(); i++) {
				SemRole subsumee = (SemRole)al.get(i);
				if(r != subsumee && r.subsumesP(subsumee)) {
					it.remove();
					break;
				}
			}
		}
		return al;
	}
	
	/**
	 * Drops each POSS role whose id also appears on a role with another modifier, changing the
	 * list in place. Example: a POSS role and a non-POSS role with the same id leave only the
	 * non-POSS one.
	 */
	ArrayList filterPosses(ArrayList roles) {
		Iterator it = roles.iterator();
		while(it.hasNext()) {
			SemRole role = (SemRole)it.next();
			if(role.getModifier() == OntylogSchema.POSS) {
				for(int i = 0; i < roles.size(); i++ ){
					SemRole tr = (SemRole)roles.get(i);
					if(tr.getId() == role.getId() && 
					   tr.getModifier() != OntylogSchema.POSS) {
						it.remove();
						break;
					}
				}
			}
		}
		return roles;
	}
	
	/**
	 * Builds compRoles in two passes, role groups first and then ungrouped roles, keeping the most
	 * specific in each.
	 */
	private void resolveRoles(ArrayList tmp_roles) { 
		tmp_roles = filterPosses( tmp_roles );
		ArrayList groups = this.extractRoleGroups( tmp_roles );		
		for(Iterator it = groups.iterator(); it.hasNext();) {
			ArrayList al = (ArrayList)it.next();
			// A group that subsumes another group is redundant. It leaves the list at once, so of
			// two groups that subsume each other only the earlier one goes.
			if( subsumesAny( al, groups )) {				
				it.remove();
				continue;
			} 
			ArrayList alc = removeRedundantRolesFromGroup(al);
			compRoles.addAll(  alc );
			// A group of this concept's own roles left with one role is treated as an ungrouped
			// role. An inherited role is shared with the concept that owns it and keeps its group.
			if(alc.size() == 1 && ((SemRole)alc.get(0)).getSemConId() == gid) {
				((SemRole)alc.get(0)).setRoleGroup( 0 );
			}
		}
		// Ungrouped roles are merged one at a time: a role is skipped when it subsumes a kept
		// role, and kept ungrouped roles that subsume it are removed.
		for(Iterator roles = tmp_roles.iterator(); roles.hasNext(); ) {
            SemRole role = (SemRole)roles.next();
			if(role.getRoleGroup() == 0) {
				boolean okay = true, done = false;
				while( !done ) {
					done = true;
					for(int i = 0; i < compRoles.size(); i++) {
						SemRole sr = (SemRole)compRoles.get(i);
						if(role.subsumesP(sr)) {
							okay = false;
							break;
						} else if(sr.subsumesP(role) && sr.getRoleGroup() == 0) {
							// Removing inside the indexed loop shifts the next role into the
							// current slot, where it is skipped. done is therefore cleared, and
							// the scan repeats until a pass removes nothing.
							compRoles.remove(sr);
							done = false;
						}
					}				
				}
				if(okay) { compRoles.add(role); }
			}			 
		}
	}
	
	/**
	 * True when role_grp subsumes some other group of the list; groups are compared by identity so
	 * a group is not matched with itself.
	 */
	private boolean subsumesAny(ArrayList role_grp, ArrayList role_grp_list) {
		for(Iterator rgl = role_grp_list.iterator(); rgl.hasNext();) {
			ArrayList subsumee = (ArrayList)rgl.next();
			if(role_grp != subsumee && subsumesP( role_grp, subsumee )) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each non-POSS role of rg1 must subsume some role of rg2, so a group holding only POSS roles,
	 * or none, subsumes any group.
	 */
	private boolean subsumesP(ArrayList rg1, ArrayList rg2) {
		for(Iterator it = rg1.iterator(); it.hasNext();) {
			SemRole role = (SemRole)it.next();
			if(role.getModifier() != OntylogSchema.POSS && !subsumesP( role, rg2 )){
				return false;
			}
		}
		return true;
	}
	
	private boolean subsumesP(SemRole r, ArrayList grp) {
		for(Iterator it = grp.iterator(); it.hasNext();) {
			SemRole subsumee = (SemRole)it.next();
			if( r.subsumesP( subsumee ) ) { return true; }
		}
		return false;
	}
	/**
	 * Splits roles into groups keyed by owner concept id and group number, leaving out group 0.
	 * The given list is sorted in place by owner, then group, so callers' lists such as compRoles
	 * are reordered. Example: owner 5 roles in groups 1, 1 and 2 plus an owner 7 role in group 1
	 * give three groups.
	 */
	public ArrayList extractRoleGroups(ArrayList roles) {
		Collections.sort(roles, new Comparator() {
			public int compare(Object o1, Object o2) {
				SemRole r1 = (SemRole)o1;
				SemRole r2 = (SemRole)o2;
				if(r1.getSemConId() < r2.getSemConId()) { return -1; }
				if(r1.getSemConId() > r2.getSemConId()) { return 1; }
				if(r1.getRoleGroup() < r2.getRoleGroup()) { return -1; }
				if(r1.getRoleGroup() > r2.getRoleGroup()) { return 1; }
				return 0;
			}
			public boolean equals(Object cmp) {
				return cmp.equals(this);
			}
		});
		
		ArrayList result = new ArrayList();
		
		Iterator it = roles.iterator();
		ArrayList role_group = null;
		int rg_id = 0, con_id = 0;
		while(it.hasNext()) {
			SemRole role = (SemRole)it.next();
			if(role.getRoleGroup() == 0) { continue; }
			// The trackers start at 0 and group-0 roles are skipped, so the first grouped role
			// always opens a group.
			if(role.getRoleGroup() != rg_id || role.getSemConId() != con_id) {
				if(role_group != null) { result.add(role_group); }
				role_group = new ArrayList();
				rg_id = role.getRoleGroup();
				con_id = role.getSemConId();
			}
			addIfNew(role_group, role);
		}
		if(role_group != null) { result.add(role_group); }
		return result;
	}
	
	/**
	 * Adds role unless that same object is already in al.
	 */
	private void addIfNew(ArrayList al, SemRole role) {
		boolean exists = false;
		for(Iterator it = al.iterator(); it.hasNext();) {
			SemRole tr = (SemRole)it.next();
			if(role == tr) { exists = true; }
		}
		if(!exists) { al.add( role ); }
	}
	
	
	public void addDirSup(SemConcept sup) {
		this.getDirSups().add( sup );
		sup.getDirSubs().add( this );	
	}
	
}
