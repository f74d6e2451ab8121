/*
 * Holds a buckrId with a list of Integers and a list of String arrays, and copies both lists
 * whenever they are read or set.
 */
package de.ixnovo.Kai.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Permissions {
	private Long buckrId;
	private List<Integer> permissionList;
	private List<String[]> orgBereichList;

	public Long getBuckrId() {
		return buckrId;
	}

	public void setBuckrId(Long buckrId) {
		this.buckrId = buckrId;
	}

	public List<Integer> getPermissionList() {
		// A null list is first replaced by an empty one, so callers never get null. The returned
		// copy can be changed without touching this object.
		if(permissionList==null)
			permissionList = new ArrayList<Integer>();
		return new ArrayList<Integer>(permissionList);
	}

	public void setPermissionList(List<Integer> permissionList) {
		// The ArrayList copy constructor throws NullPointerException for a null argument.
		this.permissionList = new ArrayList<Integer>(permissionList);
	}

	public List<String[]> getOrgBereichList() {
		if(orgBereichList==null)
			orgBereichList = new ArrayList<String[]>();
		return new ArrayList<String[]>(orgBereichList);
	}

	public void setOrgBereichList(List<String[]> orgBereichList) {
		// The copy is shallow, so each String[] stays shared with the caller, and changing its
		// contents shows up here.
		this.orgBereichList = new ArrayList<String[]>(orgBereichList);
	}

	@Override
	public int hashCode() {
		return Objects.hash(buckrId, orgBereichList, permissionList);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Permissions other = (Permissions) obj;
		// Reads the fields directly, so a list never set or read (null) differs from an empty one.
		// List.equals compares the String[] elements by identity, not by content.
		return Objects.equals(buckrId, other.buckrId) && Objects.equals(orgBereichList, other.orgBereichList)
				&& Objects.equals(permissionList, other.permissionList);
	}

	@Override
	public String toString() {
		var permissionString = String.valueOf(permissionList);
		var orgBereichString = String.valueOf(orgBereichList);
		return "Permissions [buckrId=" + buckrId + ", permissionList=" + permissionString + ", orgBereichList="
				+ orgBereichString + "]";
	}

}
