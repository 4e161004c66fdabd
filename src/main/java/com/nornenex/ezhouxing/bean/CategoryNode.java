/*
 * A tree node: a label and value pair plus child nodes of the same type, so one node can hold a
 * whole tree. The getter hands back the stored children list itself. Serializing a node also
 * serializes that list, so the list must be serializable too.
 */
package com.nornenex.ezhouxing.bean;

import java.io.Serializable;
import java.util.List;

public class CategoryNode implements Serializable {
	private String label;
	private String value;
	private List<CategoryNode> children;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setChildren(List<CategoryNode> children) {
		this.children = children;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public List<CategoryNode> getChildren() {
		return children;
	}

}
