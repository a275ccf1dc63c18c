/*
 * Shared contract routines: constant lists of the fields and entries a change apply carries, a
 * write-back that moves each pledge row's amount into or out of its pledge bill's pledgevalue, and
 * a clean-up that empties guarantee-info entries whose way is not selected. Each pledge bill is
 * loaded and saved on its own.
 */
package kd.tmc.gm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 担保合同公共方法
 */
public class GuaranteeContractHelper {

	/** 变更申请可变更的担保合同字段 */
	public static final List<String> CHANGEFIELDS = Arrays.asList("amount", "begindate", "enddate", "isneedreg", "countorguaway");

	/** 担保合同分录 */
	public static final List<String> CONTRACT_ENTRY_NAMES = Arrays.asList("ensureentity", "ensureamtentity", "morentity",
			"pletgageentity", "censureentity", "cmorentity", "cpletgageentity", "entry_guaranteeorg", "entry_guaranteedorg");

	/**
	 * 抵质押物可抵押价值回写：isCancel为true时释放合同占用的价值，为false时占用
	 */
	public static void pledgebillWriteBack(DynamicObject contract, boolean isCancel) {
		writeBack(contract, "morentity", "m_pleg", "m_amount", isCancel);
		writeBack(contract, "pletgageentity", "p_pleg", "p_amount", isCancel);
	}

	private static void writeBack(DynamicObject contract, String entryName, String plegField, String amountField, boolean isCancel) {
		for (DynamicObject row : contract.getDynamicObjectCollection(entryName)) {
			if (EmptyUtil.isEmpty(row.getDynamicObject(plegField))) {
				continue;
			}
			// Loads the pledge bill by the row's id; a row whose bill is no longer stored is
			// skipped.
			DynamicObject pledgeBill = TmcDataServiceHelper.loadSingle(row.getLong(plegField), "gm_pledgebill");
			if (pledgeBill == null) {
				continue;
			}
			BigDecimal amount = row.getBigDecimal(amountField);
			BigDecimal pledgeValue = pledgeBill.getBigDecimal("pledgevalue");
			// Example: pledgevalue 3000 and row amount 500 give 3500 when cancelling and 2500 when
			// taking.
			pledgeBill.set("pledgevalue", isCancel ? pledgeValue.add(amount) : pledgeValue.subtract(amount));
			// Saved per row, so a second row on the same pledge bill loads it again and works on
			// the saved value.
			TmcDataServiceHelper.save(new DynamicObject[]{pledgeBill});
		}
	}

	/**
	 * 按担保方式（guaranteeway，逗号分隔：1保证、2抵押、3质押）清空不适用的担保信息分录
	 */
	public static void handleEntryByWay(DynamicObject contract) {
		// Ways are matched as whole comma-separated items; a null way becomes the text null, so
		// every entry is cleared. Example: 1,3 keeps ensureentity, ensureamtentity and morentity
		// and clears only pletgageentity.
		List<String> ways = Arrays.asList(String.valueOf(contract.getString("guaranteeway")).split(","));
		if (!ways.contains("1")) {
			contract.getDynamicObjectCollection("ensureentity").clear();
			contract.getDynamicObjectCollection("ensureamtentity").clear();
		}
		if (!ways.contains("2")) {
			contract.getDynamicObjectCollection("pletgageentity").clear();
		}
		if (!ways.contains("3")) {
			contract.getDynamicObjectCollection("morentity").clear();
		}
	}
}
