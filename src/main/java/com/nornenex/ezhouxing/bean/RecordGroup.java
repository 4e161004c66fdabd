package com.nornenex.ezhouxing.bean;

import java.util.List;

/** 返回的交易记录数据列表,带有section,目前只有交易记录需要 **/
public class RecordGroup {
	/** 分组标题 **/
	public String title;
	/** 记录列表 **/
	public List<RecordQuad> items;
}
