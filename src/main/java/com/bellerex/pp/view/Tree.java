package com.bellerex.pp.view;

import lombok.Data;

/**
 * A node of a lazily loaded tree (zTree): department, staff or role.
 */
@Data
public class Tree {
	private String id;
	private String name;
	private String pid;
	private String icon;
	private String nodetype;
	private Boolean isParent;
	private Boolean nocheck;
}
