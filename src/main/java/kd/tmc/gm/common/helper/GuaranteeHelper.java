/*
 * Generic guarantee helpers: copyValue overwrites header fields and whole entries of one bill from
 * another, getContractUseIds finds which contracts have use records, and checkBaseIdFromName turns
 * a typed party name into an enabled base-data id.
 */
package kd.tmc.gm.common.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;

/**
 * @Description 担保公共方法
 */
public class GuaranteeHelper {

	/**
	 * 复制表头字段，并以来源分录行替换目标分录行
	 */
	public static void copyValue(DynamicObject from, DynamicObject to, List<String> fields, List<String> entryNames) {
		for (String field : fields) {
			to.set(field, from.get(field));
		}
		for (String entryName : entryNames) {
			DynamicObjectCollection rows = to.getDynamicObjectCollection(entryName);
			// Rows are replaced, not merged: a target with more rows than the source loses the
			// extra rows.
			rows.clear();
			from.getDynamicObjectCollection(entryName).forEach(row -> rows.add(row.copy()));
		}
	}

	/**
	 * 已被业务单据占用（有担保使用记录）的担保合同id
	 */
	public static Set<Long> getContractUseIds(List<Long> contractIds) {
		// Collected into a set, so a contract used by several bills appears once.
		return QueryServiceHelper.query("gm_guaranteeuse", "guaranteecontract",
				new QFilter[]{new QFilter("guaranteecontract", "in", contractIds)})
				.stream().map(use -> use.getLong("guaranteecontract")).collect(Collectors.toSet());
	}

	/**
	 * 按名称查找类型对应的可用基础资料，找到则回填id；类型无基础资料时视为通过
	 */
	public static boolean checkBaseIdFromName(DynamicObject row, String typeField, String textField, String idField) {
		String formId = GuaranteeTypeEnum.getFormId(row.getString(typeField));
		if (EmptyUtil.isEmpty(formId)) {
			return true;
		}
		QFilter qFilter = new QFilter("name", "=", row.getString(textField));
		qFilter.and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
		// Limit -1 and no order; when several enabled records share the name, the first id
		// returned is written back.
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys(formId, new QFilter[]{qFilter}, "", -1);
		if (EmptyUtil.isEmpty(idList)) {
			return false;
		}
		row.set(idField, idList.get(0));
		return true;
	}
}
